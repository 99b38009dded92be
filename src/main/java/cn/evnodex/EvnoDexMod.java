/*
 * Fabric entry point that exposes the shared mod id and logger, and at startup only logs a
 * readiness message.
 */
package cn.evnodex;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EvnoDexMod implements ModInitializer {
  public static final String MOD_ID = "mclink";
  public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

  @Override
  public void onInitialize() {
    LOGGER.info("mclink is ready.");
  }
}
