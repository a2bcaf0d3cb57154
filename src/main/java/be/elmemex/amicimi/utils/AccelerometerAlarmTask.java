package be.elmemex.amicimi.utils;

import c.a.a_2;

import java.util.TimerTask;

public class AccelerometerAlarmTask extends TimerTask {
    @Override
    public void run() {
        a_2.a("Accelerometer ALARM");
    }
}
