// Stand-in for the host class net.minecraft.client.resources.language.LanguageManager.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public void setSelected(String code) {
        selected = code;
    }
}
