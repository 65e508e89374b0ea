// Stand-in for NeoForge's ModList: a mod is loaded when a META-INF/neoforge.mods.toml on the class
// path names its modId.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.tomlj.Toml;
import org.tomlj.TomlArray;

public final class ModList {
    private static ModList instance;

    private final Set<String> modIds = new HashSet<>();

    private ModList() {
        try {
            for (URL file : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream input = file.openStream()) {
                    TomlArray mods = Toml.parse(input).getArrayOrEmpty("mods");
                    for (int i = 0; i < mods.size(); i++) {
                        modIds.add(mods.getTable(i).getString("modId"));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds the list on the first call by scanning the class path, unlike NeoForge, whose loader
     * fills it from discovered mods at startup.
     */
    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList();
        }
        return instance;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
