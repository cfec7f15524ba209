package zenvetia.core.provider.random;

/**
 * A thread that runs for a number of short sleeps; the caller counts how often it gets the CPU
 * meanwhile, which gives scheduling jitter to seed a random generator.
 */
public class Randomizer extends Thread {
    private final int count;

    public Randomizer(int count) {
        this.count = count;
    }

    @Override
    public void run() {
        for (int i = 0; i < count; i++) {
            try {
                Thread.sleep(0, 1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
