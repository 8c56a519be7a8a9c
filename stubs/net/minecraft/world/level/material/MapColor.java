// Stand-in for Minecraft's MapColor: the colour a block shows on maps.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor STONE = new MapColor(11, 0x707070);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
