/*
 * Checks that answering yes to the more-games question hands a link to the platform and ends the
 * MIDlet. A logger appender catches the platform's message naming the URL it is asked to open, and
 * the URL is compared from where "http" starts.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.microemu.log.Logger;

public class MoreGamesTest {
    @Test
    public void yesHandsTheLinkFromLinkDataToThePlatformAndEnds() throws Exception {
        Game.boot("Service-URL: http://localhost:8765/scores", "Link-Data: 0805a6f6d6f6269");
        Game.toMainMenu();
        AtomicReference<String> request = new AtomicReference<>();
        Logger.addAppender(event -> {
            if (event.getMessage().contains("handle the following URL")) {
                request.set(event.getMessage());
            }
        });
        // Item 3 of the main menu is more games.
        Game.select(3);
        Game.waitFor("the question", () -> z.playw.sh.Mid.canvas.activeScreen != null);
        Game.press(Game.FIRE);
        Game.waitFor("the MIDlet to end", Game::midletEnded);
        // port 80, the link bytes, then 106, 1 and 1001
        assertEquals("http://localhost:8765/scores?dat=00505a6f6d6f62696a01000003e9",
                request.get().substring(request.get().indexOf("http")));
    }
}
