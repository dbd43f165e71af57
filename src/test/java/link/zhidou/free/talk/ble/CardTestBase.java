/*
 * Base class for tests that need a connected card. Before each test it signs in through the rig
 * and checks that a start of the device service was requested. It then creates that service and
 * pumps until the manager's status holds a file list and no connect or file-structure command is
 * still queued. Subclasses reach the rig's card through card and the manager's listing through
 * cardPaths and listed, and the rig is released after each test.
 */
package link.zhidou.free.talk.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import link.zhidou.CardRig;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.beans.CardFileInfo;
import standin.card.StandInCard;

/**
 * A signed-in account bound to a stand-in card holding two recordings, and the device service
 * connected to it with the card's files listed.
 */
public abstract class CardTestBase {

    protected CardRig rig;
    protected StandInCard card;
    protected CardManager manager;

    /**
     * Delegates to the rig so subclasses in this package can wait on a condition without importing
     * CardRig.
     */
    static void pump(BooleanSupplier condition) throws InterruptedException {
        CardRig.pump(condition);
    }

    /**
     * Keeps the order of manager.status.files, so an index here is also an index into that list.
     */
    protected List<String> cardPaths() {
        List<String> paths = new ArrayList<>();
        for (CardFileInfo info : manager.status.files) {
            paths.add(info.cardPath);
        }
        return paths;
    }

    /**
     * Finds the entry by its position in cardPaths, so the path must be one the manager currently
     * lists.
     */
    protected CardFileInfo listed(String path) {
        return manager.status.files.get(cardPaths().indexOf(path));
    }

    /**
     * True once the card command queue holds neither the first-connect command nor the
     * file-structure update, so the file list is no longer being rebuilt by either.
     */
    protected boolean idle() {
        return !manager.status.cardCommandQueue.hasCommandOfName(CardCommanderChains.COMMAND_FIRST_CONNECT)
                && !manager.status.cardCommandQueue.hasCommandOfName(CardCommanderChains.COMMAND_UPDATE_FILE_STRUCTURE);
    }

    @Before
    public void connect() throws Exception {
        rig = new CardRig().signIn();
        card = rig.card;
        manager = CardManager.getInstance();
        // MApp started the service; here the system creates it
        assertEquals(DeviceCtrlService.class.getName(),
                shadowOf(MApp.get()).peekNextStartedService().getComponent().getClassName());
        rig.startService();
        // Waiting on both a non-null list and an idle queue means each test starts from a finished
        // listing rather than one a queued command is still refreshing.
        pump(() -> manager.status.files != null && idle());
    }

    @After
    public void release() {
        rig.release();
    }
}
