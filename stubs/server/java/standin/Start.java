/* The start (stubs/, the host's part; no test, it asserts nothing): Robolectric stands in for the device.
 * It opens MainActivity as Android would, with the MediaController bound to a running PlaybackService and the
 * stand-in server answering, lets the first screen settle and draws the window into target/start.png.
 * Run it with the README's start command: mvn -B test -Dtest=Start */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;

import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import uk.fendetro.app.MainActivity;
import uk.fendetro.app.PlaybackService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public final class Start {
    @Test public void start() throws IOException, InterruptedException {
        StandInServer.start();
        ServiceController<PlaybackService> service = bindPlaybackService();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Start: MainActivity's first screen is drawn in " + file);
        service.destroy();
    }

    /** The host's part: a running PlaybackService that MediaController's bind reaches. */
    public static ServiceController<PlaybackService> bindPlaybackService() {
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        IBinder binder = service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class), binder);
        return service;
    }
}
