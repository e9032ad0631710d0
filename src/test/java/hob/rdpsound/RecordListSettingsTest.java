package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.awt.ImageListComponent;
import app.awt.ToggleItem;
import app.awt.WindowNode;
import app.fileio.RegistryBase;
import app.fileio.RegistryHandle;
import app.fileio.SystemInfo;
import hob.awt.swing.SwingFactory;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

public class RecordListSettingsTest
{
	private static Field field(Class c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(Object o, String name) throws Exception
	{
		return field(o.getClass(), name).get(o);
	}

	/**
	 * Column, sort and window settings of the record list are written under "twam" when the window
	 * closes, and a new registry over the same file and a new window read them back.
	 */
	@Test(timeout = 30000)
	public void settingsSurviveARestart() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SystemInfo.initialize();
		HltcSettings.loadResourceStrings();
		File file = new File(HltcSettings.getDataDir(), "registry.xml");
		byte[] saved = file.exists() ? Files.readAllBytes(file.toPath()) : null;
		// without the native link JSSEWIC1.load returns null and no window opens: mark it loaded
		Field classRef = field(JSSEWIC1.class, "classRef"), loadState = field(JSSEWIC1.class, "loadState");
		Object oldRef = classRef.get(null), oldState = loadState.get(null);
		classRef.set(null, JSSEWIC1.class);
		loadState.set(null, 1);
		Frame root = new Frame();
		try
		{
			WindowNode owner = new SwingFactory(root, null).getOwner();
			ClientSession session = new ClientSession() {
				protected void onReady() {}
				protected void onEvent(int i, long l) {}
			};
			RecordListWindow w = RecordListWindow.create(owner, session);
			field(RecordListWindow.class, "recordStore").set(w, new JSSEWIC1() {
				public long m_00_0011(long id) { return 0; }
			});
			w.startUpdates();
			((ToggleItem[]) get(w, "columnChecks"))[2].setSelected(false);
			w.actionPerformed(new ActionEvent(w, 0, "V_2"));
			((ImageListComponent) get(w, "recordTable")).setItemDefault(0x80000001);
			WindowNode frame = (WindowNode) get(w, "frame");
			// the window's own first layout may still be on its way: resize until the size holds
			for (int i = 0; i < 50 && (i < 5 || !frame.getSize().equals(new Dimension(500, 300))); i++)
			{
				frame.setSize(new Dimension(500, 300));
				Thread.sleep(100);
				java.awt.EventQueue.invokeAndWait(() -> { });
			}
			assertTrue(w.test(frame, 2));
			((Window) frame.getNative()).dispose();

			RegistryBase registry = ClientSession.createRegistry(true);
			RegistryHandle key = registry.openKey(registry.getRootKey(7), "twam");
			assertEquals(1, registry.getInt(key, "SORTCOL", -1));
			assertFalse(registry.getBoolean(key, "SORTASC", true));
			assertEquals(500, registry.getInt(key, "WINDOWW", -1));
			registry.dispose();

			RecordListWindow again = RecordListWindow.create(owner, session);
			assertFalse(((ToggleItem[]) get(again, "columnChecks"))[2].isSelected());
			assertTrue(((ToggleItem[]) get(again, "columnChecks"))[3].isSelected());
			assertEquals(0x80000001, ((ImageListComponent) get(again, "recordTable")).getSortState());
			assertEquals(new Dimension(500, 300), ((WindowNode) get(again, "frame")).getSize());
			((Window) ((WindowNode) get(again, "frame")).getNative()).dispose();
		}
		finally
		{
			root.dispose();
			classRef.set(null, oldRef);
			loadState.set(null, oldState);
			if (saved != null)
				Files.write(file.toPath(), saved);
			else
				file.delete();
		}
	}
}
