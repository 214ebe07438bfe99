// Stand-in for the host class net.minecraft.client.model.Model.
package net.minecraft.client.model;


public class Model {
}
