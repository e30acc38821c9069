/*
 * Checks that the Robolectric-created MyApp has its image loader set up as the ImageLoader
 * singleton. Also checks that ImgUrl puts exactly one slash between siteurl and a relative path,
 * while leaving a full http URL as it is.
 */
package myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

	@Test
	public void hostCreatesAppWithImageLoaderReady() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		assertTrue(app.imageLoader.isInited());
		assertSame(ImageLoader.getInstance(), app.imageLoader);
	}

	@Test
	public void imgUrlJoinsRelativePathsWithOneSlash() {
		// siteurl is static and TestHost.startShop rewrites it, so the expected values are built
		// from whatever it holds now.
		String site = MyApp.siteurl;
		assertEquals(site + "/upload/a.png", MyApp.ImgUrl("upload/a.png"));
		assertEquals(site + "/upload/a.png", MyApp.ImgUrl("/upload/a.png"));
		assertEquals("http://img.example/a.png", MyApp.ImgUrl("http://img.example/a.png"));
	}
}
