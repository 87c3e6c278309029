/*
 * Runs one screen of the app end to end: the port is taken from the static product list URL, so
 * AppServer and the fragment meet on it, and TestHost.settle runs the main looper for about 3 s of
 * wall time before the view tree is read.
 */
package com.tortaren.boosterr;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.AppServer;
import standin.PlayBillingStandIn;

/**
 * The start (not a test): Robolectric is the phone. Starts the server stand-in at the port of the
 * settings, binds the Play billing stand-in, opens the launcher activity or the one named by
 * -Dactivity, prints each visible text and writes target/screen.png.
 * mvn -B -ntp test -Dtest=StartApp [-Dactivity=PurchaseActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The URL must name a port: getPort gives -1 otherwise, and InetSocketAddress throws on
        // that.
        HttpServer server = AppServer.start(Uri.parse(InAppPurchaseFragment.productListUrl).getPort());
        TestHost.bindBilling(new PlayBillingStandIn());
        // Gives null when the app declares no launcher activity, and the next lines read the
        // intent unchecked.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String name = System.getProperty("activity");
        if (name != null && !name.isEmpty())
            intent.setClassName(app, app.getPackageName() + "." + name);
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // A wall-clock deadline 3 s ahead; settle also stops at its own 10 s cap.
        long shown = System.currentTimeMillis() + 3000;
        TestHost.settle(() -> System.currentTimeMillis() > shown);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(root);
        // Needs the layout that settle let happen; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
        // stop(0) closes at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Walks the tree depth-first; isShown is false when the view or any ancestor is not visible,
     * so hidden subtrees are skipped whole.
     */
    static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
