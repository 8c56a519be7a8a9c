// Stand-in for FML's FMLCommonSetupEvent: posted on each mod bus after registration and config loading.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
