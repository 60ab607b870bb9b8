/*
 * Quick Settings tile that toggles a screen scan: a tap while inactive opens MainActivity with the
 * "shortcut_direct_screen_capture" extra set, and a tap in any other state sends the
 * "exit_quick_setting" broadcast. After either action the tile flips, so ACTIVE becomes INACTIVE
 * and every other state becomes ACTIVE. A newly added tile starts INACTIVE.
 */
package com.velterix.qrcode;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingTileScreenScanService extends TileService
{
    @Override
    public void onStartListening()
    {
    }

    @Override
    public void onStopListening()
    {
    }

    @Override
    public void onTileAdded()
    {
        Tile tile = this.getQsTile();
        if(tile == null)
        {
            return;
        }

        int newState = Tile.STATE_INACTIVE;
        tile.setState(newState);
        tile.updateTile();
    }

    @Override
    public void onTileRemoved()
    {
    }

    @Override
    public void onClick()
    {
        Tile tile = this.getQsTile();
        if(tile == null)
        {
            return;
        }

        int currentState = tile.getState();
        if(currentState == Tile.STATE_INACTIVE)
        {
            launchScreenCapture();
        }
        else
        {
            sendExitBroadcast();
        }

        // The new state comes from the state read before the action, so a tap from INACTIVE
        // launches capture and leaves the tile ACTIVE.
        int newState = Tile.STATE_ACTIVE;
        if(currentState == Tile.STATE_ACTIVE)
        {
            newState = Tile.STATE_INACTIVE;
        }
        tile.setState(newState);
        tile.updateTile();
    }

    private void launchScreenCapture()
    {
        try
        {
            Intent intent = new Intent(QuickSettingTileScreenScanService.this, MainActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("shortcut_direct_screen_capture", true);
            // startActivityAndCollapse also closes the shade, and a failed launch is only logged.
            startActivityAndCollapse(intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    private void sendExitBroadcast()
    {
        Intent intent = new Intent();
        // Receivers must register for this exact action string, because the intent names no
        // package or component.
        intent.setAction("exit_quick_setting");
        getBaseContext().sendBroadcast(intent);
    }
}
