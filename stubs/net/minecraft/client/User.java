// Stand-in for Minecraft's User: the account the client plays as.
package net.minecraft.client;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
