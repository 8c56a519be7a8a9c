// Stand-in for Minecraft's Minecraft: the client, with the level it shows and the user it plays as.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft(new User(System.getProperty("user.name")));

    /** The level the client shows; null when it shows none. */
    public ClientLevel level;
    private final User user;

    private Minecraft(User user) {
        this.user = user;
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public User getUser() {
        return user;
    }
}
