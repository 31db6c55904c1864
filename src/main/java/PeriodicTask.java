import java.util.Timer;
import java.util.TimerTask;

final class PeriodicTask extends TimerTask
{

    private GameScreen owner;
    private Timer timer;

    /**
     * Runs owner.tick every period milliseconds on the timer thread, first after one period, and
     * cancels any earlier timer first.
     */
    public final void start(long period)
    {
        stop();
        timer = new Timer();
        timer.schedule(new PeriodicTask(owner), period, period);
    }

    public final void stop()
    {
        if(timer != null)
            timer.cancel();
        timer = null;
    }

    public final void run()
    {
        owner.tick();
    }

    public PeriodicTask(GameScreen gamescreen)
    {
        owner = gamescreen;
    }
}
