/*
 * Quick Settings tile that opens the app's main screen: a tap resets the tile to inactive, then
 * starts MainActivity and collapses the notification shade. The tile never stays active, and the
 * listening and removal callbacks do nothing.
 */
package com.velterix.qrcode;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingTileAppScanService extends TileService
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

        // A newly added tile starts inactive, and onClick keeps it there.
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

        int newState = Tile.STATE_INACTIVE;
        tile.setState(newState);
        tile.updateTile();

        launchMainActivity();
    }

    private void launchMainActivity()
    {
        try
        {
            Intent intent = new Intent(QuickSettingTileAppScanService.this, MainActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP
            // reuses an existing MainActivity instead of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityAndCollapse(intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
}
