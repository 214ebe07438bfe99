// Stand-in for the host class net.minecraft.client.model.EntityModel.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;
public class EntityModel<T extends Entity> extends Model {
}
