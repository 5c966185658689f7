/*
 * Checks the app-update path. Launching the app deletes a leftover "newPackage" file in the public
 * Downloads directory. Choosing the update menu item, with no key available, ends in an "Internal
 * Failure" toast, with no progress dialog, nothing left in Downloads and the activity still
 * running.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update download: its key is hidden, so no request is built. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land-mdpi")
public class UpdateDownloadTest {

	@Test
	public void leftoverPackageIsRemovedAndTheUpdateFailsClosed() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Creates the directory if it is missing, so the leftover can be written.
		Files.createDirectories(downloads.toPath());
		File leftover = new File(downloads, "newPackage");
		// The content does not matter; only whether the file exists is checked.
		Files.write(leftover.toPath(), new byte[] {1, 2, 3});
		MarineNavigator app = (MarineNavigator) StartApp.launch().get();
		assertFalse(leftover.exists());

		shadowOf(app).clickMenuItem(R.id.update_app);
		// The failure toast shows up asynchronously, so the test polls for it before settling the
		// app.
		LicenceTest.until(() -> ShadowToast.getLatestToast() != null);
		StartApp.settle(app);
		assertEquals("Internal Failure", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The failed attempt must not leave any file behind in Downloads.
		assertEquals(0, downloads.list().length);
		assertFalse(app.isFinishing());
	}
}
