// Stand-in for Legendary Survival Overhaul's temperature data: the current and the target level.
package sfiomn.legendarysurvivaloverhaul.common.attachments;

public class TemperatureAttachment {
    private float temperatureLevel;
    private float targetTemperatureLevel;

    public float getTemperatureLevel() {
        return temperatureLevel;
    }

    public void setTemperatureLevel(float temperatureLevel) {
        this.temperatureLevel = temperatureLevel;
    }

    public float getTargetTemperatureLevel() {
        return targetTemperatureLevel;
    }

    public void setTargetTemperatureLevel(float targetTemperatureLevel) {
        this.targetTemperatureLevel = targetTemperatureLevel;
    }
}
