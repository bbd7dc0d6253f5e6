// Stand-in for Minecraft: the open screen and the chat, which goes to standard output.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    public final List<String> chat = new ArrayList<>();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void addMessage(Component message) {
        chat.add(message.getString());
        System.out.println("[chat] " + message.getString());
    }
}
