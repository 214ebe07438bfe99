// Stand-in for the host class net.minecraft.client.OptionInstance.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T m_231551_() {
        return this.value;
    }

    public T get() {
        return m_231551_();
    }

    public void m_231514_(T value) {
        // Stored unchecked here; Minecraft validates the value and runs the option's update
        // callback.
        this.value = value;
    }

    public void set(T value) {
        m_231514_(value);
    }
}
