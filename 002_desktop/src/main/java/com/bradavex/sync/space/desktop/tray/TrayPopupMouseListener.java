package com.bradavex.sync.space.desktop.tray;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Triggers tray popup menus on mouse-button press or release, once per event time.
 */
public final class TrayPopupMouseListener extends MouseAdapter
{
    private final Consumer<Point> popupAction;
    private long lastPopupWhen;
    private boolean shownOnPress;

    public TrayPopupMouseListener(Consumer<Point> popupAction)
    {
        this.popupAction = Objects.requireNonNull(popupAction, "popupAction");
    }

    /**
     * Press and release are both handled because the platform decides which of them reports the
     * popup trigger.
     */
    @Override
    public void mousePressed(MouseEvent event)
    {
        showIfPopup(event);
    }

    @Override
    public void mouseReleased(MouseEvent event)
    {
        showIfPopup(event);
    }

    private void showIfPopup(MouseEvent event)
    {
        if (event.isPopupTrigger() || SwingUtilities.isRightMouseButton(event))
        {
            // An event with the same timestamp as the last shown popup, or the release of a press
            // that showed it, is dropped, so one gesture opens the menu once.
            boolean releaseAfterShownPress = event.getID() == MouseEvent.MOUSE_RELEASED && shownOnPress;
            shownOnPress = event.getID() == MouseEvent.MOUSE_PRESSED;
            if (event.getWhen() == lastPopupWhen || releaseAfterShownPress)
            {
                return;
            }
            lastPopupWhen = event.getWhen();

            // The live pointer position is preferred; the event's screen location is used when no
            // pointer info is available.
            Point pointer = MouseInfo.getPointerInfo() == null
                    ? event.getLocationOnScreen()
                    : MouseInfo.getPointerInfo().getLocation();
            popupAction.accept(pointer);
            event.consume();
        }
    }
}
