package app.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.pureRally3d.Mid;

public class MenuTest {

    @Test
    public void firstStartAsksLanguageThenSound() {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.state == 2 && GameCanvas.menuIndex == 3;
            }
        });
        assertEquals(0, Mid.language);
    }
}
