// Stand-in for Minecraft's Minecraft: the client, with the user it plays as.
package net.minecraft.client;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft(new User(System.getProperty("user.name")));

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
