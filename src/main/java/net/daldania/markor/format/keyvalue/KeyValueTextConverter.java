package net.daldania.markor.format.keyvalue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.daldania.markor.format.plaintext.PlaintextTextConverter;

/**
 * Key-value and configuration files, shown as a code block in their language (JSON pretty
 * printed).
 */
public class KeyValueTextConverter extends PlaintextTextConverter {
    private static final List<String> EXT = Arrays.asList(
            ".json", ".yaml", ".yml", ".toml", ".ini", ".properties", ".conf", ".cfg"
    );

    @Override
    protected boolean isFileOutOfThisFormat(File file, String name, String ext) {
        return EXT.contains(ext);
    }
}
