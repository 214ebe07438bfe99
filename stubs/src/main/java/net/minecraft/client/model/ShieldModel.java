// Stand-in for the host class net.minecraft.client.model.ShieldModel.
package net.minecraft.client.model;


public class ShieldModel extends Model {
}
