// Stand-in for Minecraft's RenderPipelines: the ways blit can draw; the host draws nothing.
package net.minecraft.client.renderer;

public enum RenderPipelines {
    GUI_TEXTURED
}
