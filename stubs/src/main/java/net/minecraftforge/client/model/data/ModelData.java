// Stand-in for the host class net.minecraftforge.client.model.data.ModelData.
package net.minecraftforge.client.model.data;

/** Extra per-block data handed to baked models; the stand-in only has the empty set. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }

    @Override
    public String toString() {
        return "ModelData.EMPTY";
    }
}
