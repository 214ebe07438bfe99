// Stand-in for the host class net.minecraft.client.CameraType.
package net.minecraft.client;


public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean m_90612_() {
        return this == FIRST_PERSON;
    }

    public boolean isFirstPerson() {
        return m_90612_();
    }
}
