package com.mivorio.dev230101.app214374;

/** The AudioService that the soundboard binds: the same player, with actions of its own. */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        // This prefix differs from the plain player's, so the two services' intents stay apart.
        return "com.mivorio.dev230101.app214374.soundboard.action.";
    }
}
