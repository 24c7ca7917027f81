/*
 * Loads the program's settings and builds its views in a fixed order. WindowData reads the
 * "config.ini" asset into plain objects of public String fields by reflection, lays the saved
 * device settings over them, and only then creates the one SystemView. Repeated calls to
 * nextProgress build the remaining layers one per call: opening, text preview, message, tables,
 * IME and its keyboards, the terminal windows, then the system menu. Connection entries (type "1")
 * are kept ahead of all other window entries; addConnection inserts at that boundary, and save
 * writes the settings and connections back under keys that restore reads.
 */
package tw.wellania.bbsclientfree.view;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.wellania.bbsclientfree.view.browse.BrowseView;
import tw.wellania.bbsclientfree.view.browse.ImeView;
import tw.wellania.bbsclientfree.view.browse.KanaKeyboardView;
import tw.wellania.bbsclientfree.view.browse.KeyboardView;
import tw.wellania.bbsclientfree.view.browse.PinyinKeyboardView;
import tw.wellania.bbsclientfree.view.browse.ZhuyinKeyboardView;
import tw.wellania.bbsclientfree.view.main.system.message.SystemMessage;
import tw.wellania.bbsclientfree.view.main.system.table.SystemTable;
import tw.wellania.bbsclientfree.view.main.system.window.setting.WindowSetting;
import tw.wellania.bbsclientfree.view.menu.system.SystemMenuView;
import tw.wellania.bbsclientfree.view.opening.OpeningView;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.system.core.terminal.viewport.ViewportOverlay;
import tw.wellania.bbsclientfree.view.system.screen.metrics.TextPreview;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * Root of the views: holds the activity and the window data that loads the config and builds
 * every layer.
 */
public class MainView {
	private Engine activity;
	private WindowData windowData;

	public MainView(Engine activity) {
		this.activity = activity;
		// WindowData reads the assets and preferences through getActivity(), so activity must
		// already be assigned at this point.
		this.windowData = new WindowData(this);
	}

	public Engine getActivity() {
		return activity;
	}

	public WindowData getWindowData() {
		return windowData;
	}

	/**
	 * The configs read from the "config.ini" asset, and the views built from them step by step.
	 */
	public static class WindowData {
		private static final String CONFIG_ASSET = "config.ini";
		// the settings saved on the device, loaded over the config asset at start
		private static final String PREFERENCES = "settings";
		/**
		 * Each name must be a public String field of MenuConfig, because restore and save reach it
		 * through getField and cast its value to String.
		 */
		private static final String[] SAVED_PREFERENCES = {"language", "touchControl", "textSelection",
				"hueDegree", "saturationDegree", "brightnessDegree", "contrastDegree",
				"leftShortcutKeys", "middleShortcutKeys"};
		/**
		 * Steps 0 to 10 are the named cases and step 11 is the default (the menu), so there are
		 * twelve calls in all; after the last one step is 12, which is greater than STEPS, and the
		 * result is 100.
		 */
		private static final int STEPS = 11;

		private MainView mainView;
		private ScreenConfig screenConfig = new ScreenConfig();
		private MenuConfig menuConfig = new MenuConfig();
		private ImeConfig imeConfig = new ImeConfig();
		private ImeConfig.AlphaNumericConfig alphaNumericConfig = new ImeConfig.AlphaNumericConfig();
		private ImeConfig.ZhuyinConfig zhuyinConfig = new ImeConfig.ZhuyinConfig();
		private ImeConfig.PinyinConfig pinyinConfig = new ImeConfig.PinyinConfig();
		private ImeConfig.KanaConfig kanaConfig = new ImeConfig.KanaConfig();
		private ImeConfig.BrowseConfig browseConfig = new ImeConfig.BrowseConfig();
		private List<WindowConfig> windowConfigs = new ArrayList<WindowConfig>();
		private SystemView systemView;
		/**
		 * Index of the next part to build; it does not advance after an error.
		 */
		private int step;

		public WindowData(MainView mainView) {
			this.mainView = mainView;
			// Any exception from load or restore is rethrown with the asset name. That includes a
			// field line that comes before any header (target is still null) and a line without
			// '=' (substring(0, -1) throws).
			try {
				load(new BufferedReader(new InputStreamReader(
						mainView.getActivity().getAssets().open(CONFIG_ASSET), "UTF-8")));
				// Runs after load, so the saved values replace the shipped ones, and removeAll can
				// find the shipped connections.
				restore(mainView.getActivity().getSharedPreferences(PREFERENCES, 0));
			} catch (Exception e) {
				throw new IllegalStateException(CONFIG_ASSET + ": " + e.getMessage(), e);
			}
			// Created only after the configs are filled in, since it receives screenConfig.
			systemView = new SystemView(mainView, screenConfig);
		}

		/**
		 * Reads "[Section]" headers and "field=value" lines into the config of that section; every
		 * "[WindowConfig]" starts a new ring entry.
		 */
		void load(BufferedReader reader) throws IOException, ReflectiveOperationException {
			Object target = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					// The text between the brackets chooses the object that the following lines
					// write to.
					target = section(line.substring(1, line.length() - 1));
				} else {
					int equals = line.indexOf('=');
					// Only the key is trimmed. For example, "serverPort=23" sets serverPort to
					// "23", while "serverPort= 23" keeps the leading space. An unknown key throws
					// NoSuchFieldException, because getField finds public fields only.
					target.getClass().getField(line.substring(0, equals).trim())
							.set(target, line.substring(equals + 1));
				}
			}
			reader.close();
		}

		private Object section(String name) {
			if (name.equals("WindowConfig")) {
				WindowConfig windowConfig = new WindowConfig();
				windowConfigs.add(windowConfig);
				return windowConfig;
			}
			// Each section is matched by its simple class name, so a nested class is named without
			// its outer class (for example "[KanaConfig]"). Repeating one of these sections
			// returns the same object, so a later line overwrites an earlier value.
			Object[] configs = {screenConfig, menuConfig, imeConfig, alphaNumericConfig,
					zhuyinConfig, pinyinConfig, kanaConfig, browseConfig};
			for (Object config : configs) {
				if (config.getClass().getSimpleName().equals(name)) {
					return config;
				}
			}
			throw new IllegalArgumentException("unknown section " + name);
		}

		/**
		 * The one SystemView, made with the window data on the thread that runs onCreate.
		 */
		public SystemView getSystemView() {
			return systemView;
		}

		/**
		 * The preferences every view reads.
		 */
		public MenuConfig getMenuConfig() {
			return menuConfig;
		}

		/**
		 * The connection entries, which come first in the window list.
		 */
		public List<WindowConfig> getConnectionList() {
			List<WindowConfig> connections = new ArrayList<WindowConfig>();
			for (WindowConfig windowConfig : windowConfigs) {
				// Every entry needs a type line, because equals is called on the field and a null
				// type throws.
				if (windowConfig.type.equals("1")) {
					connections.add(windowConfig);
				}
			}
			return connections;
		}

		/**
		 * Builds the next part of the views; called on every timer tick until it returns 100.
		 * A part that records an error stops the loading with the error screen showing.
		 */
		@SuppressWarnings("unchecked")
		public int nextProgress() {
			SystemView sv = getSystemView();
			if (sv.isError()) {
				// After an error every call returns the same percentage, so the loading screen
				// stays where it stopped.
				return step * 100 / (STEPS + 1);
			}
			switch (step) {
				case 0:
					sv.setMainOpening(new OpeningView(mainView, screenConfig.openingImage));
					break;
				case 1:
					sv.setSystemText(new TextPreview(mainView));
					break;
				case 2:
					sv.setSystemMessage(new SystemMessage(mainView));
					break;
				case 3:
					sv.setSystemTable(new SystemTable(mainView));
					break;
				case 4:
					sv.setSystemIME(new ImeView(mainView, imeConfig));
					break;
				case 5:
					// Needs the ImeView from step 4. Steps 6 to 9 depend on it in the same way.
					sv.getSystemIME().setAlphanumeric(new KeyboardView(mainView, alphaNumericConfig));
					break;
				case 6:
					// Each composing keyboard starts with the user table it stored (only strings).
					ZhuyinKeyboardView zhuyin = new ZhuyinKeyboardView(mainView, zhuyinConfig);
					// The stored table is cast unchecked; a value that is not a String would fail
					// only later, when it is read.
					zhuyin.setMapUserDefined((Map<String, String>) zhuyin.getUserDefinedTable());
					sv.getSystemIME().setZhuyin(zhuyin);
					break;
				case 7:
					PinyinKeyboardView pinyin = new PinyinKeyboardView(mainView, pinyinConfig);
					pinyin.setMapUserDefined((Map<String, String>) pinyin.getUserDefinedTable());
					sv.getSystemIME().setPinyin(pinyin);
					break;
				case 8:
					KanaKeyboardView kana = new KanaKeyboardView(mainView, kanaConfig);
					kana.setMapUserDefined((Map<String, String>) kana.getUserDefinedTable());
					sv.getSystemIME().setKana(kana);
					break;
				case 9:
					sv.getSystemIME().setBrowse(new BrowseView(mainView, browseConfig));
					break;
				case 10:
					List<TerminalView> windows = new ArrayList<TerminalView>();
					// The list is handed over first and filled afterwards. newWindow relies on the
					// tables from step 3 and the IME from step 4.
					sv.setListWindow(windows);
					for (WindowConfig windowConfig : windowConfigs) {
						windows.add(newWindow(windowConfig));
					}
					break;
				default:
					sv.setSystemMenu(new SystemMenuView(mainView, menuConfig));
					// Only connection windows (type 1) take the menu colour, and only once the
					// menu exists.
					for (TerminalView window : sv.getListWindow()) {
						if (window.getType() == 1) {
							window.applyMenuColor();
						}
					}
			}
			// A part reports a failure by setting the error message, as SystemTable.load does. In
			// that case step is not advanced, and the progress stays at the value for the part
			// that failed.
			if (null != sv.getErrorMsg()) {
				sv.setError(true);
				return step * 100 / (STEPS + 1);
			}
			step++;
			// For example, after step 0 succeeds, step becomes 1 and the result is 1 * 100 / 12 =
			// 8.
			return step > STEPS ? 100 : step * 100 / (STEPS + 1);
		}

		/**
		 * One ring entry with its setting panel, window map, tables and IME.
		 */
		public TerminalView newWindow(WindowConfig windowConfig) {
			SystemView sv = getSystemView();
			TerminalView window = new TerminalView(mainView, windowConfig);
			// The tables and IME must already exist, so this is only valid from step 10 on.
			window.setBig5Table(sv.getSystemTable().getBig5Table());
			window.setGb2312Table(sv.getSystemTable().getGb2312Table());
			window.setSystemIME(sv.getSystemIME());
			window.setWindowSetting(new WindowSetting(mainView, window));
			window.setWindowMap(new ViewportOverlay(mainView, windowConfig));
			return window;
		}

		/**
		 * Adds a connection after the other connections, before the built-in entries, and builds
		 * the menu ring again around it. The lists are replaced, not changed, since the timer
		 * thread walks them.
		 */
		public TerminalView addConnection(WindowConfig windowConfig) {
			SystemView sv = getSystemView();
			// Connections come first, so their count is the insert position. With two connections
			// followed by three other entries, the new entry goes to index 2.
			int index = getConnectionList().size();
			List<WindowConfig> configs = new ArrayList<WindowConfig>(windowConfigs);
			configs.add(index, windowConfig);
			// Swapping in the copy means that a loop already walking the old list is unaffected.
			windowConfigs = configs;
			TerminalView window = newWindow(windowConfig);
			List<TerminalView> windows = new ArrayList<TerminalView>(sv.getListWindow());
			windows.add(index, window);
			sv.setListWindow(windows);
			// The menu is rebuilt so that its ring includes the new window.
			sv.setSystemMenu(new SystemMenuView(mainView, menuConfig));
			return window;
		}

		/**
		 * Puts the saved settings over the shipped ones: the saved preferences, and the saved
		 * connections in place of the shipped connections.
		 */
		private void restore(SharedPreferences saved) throws ReflectiveOperationException {
			for (String name : SAVED_PREFERENCES) {
				// Only the names that were saved are overwritten; the others keep their config.ini
				// values.
				if (saved.contains("MenuConfig." + name)) {
					MenuConfig.class.getField(name).set(menuConfig, saved.getString("MenuConfig." + name, null));
				}
			}
			if (saved.contains("connections")) {
				// Removes only the shipped type "1" entries; all other entries stay in their
				// order.
				windowConfigs.removeAll(getConnectionList());
				// Saved connection n is inserted at index n, so the saved connections come first
				// and keep their saved order.
				for (int index = 0; index < saved.getInt("connections", 0); index++) {
					WindowConfig windowConfig = new WindowConfig();
					for (Field field : WindowConfig.class.getFields()) {
						// Every public field is read, and a missing key sets the field to null.
						field.set(windowConfig, saved.getString("WindowConfig." + index + "." + field.getName(), null));
					}
					windowConfigs.add(index, windowConfig);
				}
			}
		}

		/**
		 * Saves the preferences and every connection on the device.
		 */
		public void save() throws ReflectiveOperationException {
			SharedPreferences.Editor editor = mainView.getActivity().getSharedPreferences(PREFERENCES, 0).edit();
			for (String name : SAVED_PREFERENCES) {
				// A field that is still null is stored as null.
				editor.putString("MenuConfig." + name, (String) MenuConfig.class.getField(name).get(menuConfig));
			}
			List<WindowConfig> connections = getConnectionList();
			// The count is what restore reads. Entries saved earlier under higher indexes stay in
			// the file but are not read back.
			editor.putInt("connections", connections.size());
			for (int index = 0; index < connections.size(); index++) {
				for (Field field : WindowConfig.class.getFields()) {
					editor.putString("WindowConfig." + index + "." + field.getName(), (String) field.get(connections.get(index)));
				}
			}
			// commit writes the changes before it returns; its boolean result is not checked.
			editor.commit();
		}

		/**
		 * Filled from the "[ScreenConfig]" section; openingImage is read in step 0.
		 */
		public static class ScreenConfig {
			public String desktopImage;
			public String openingImage;
		}

		/**
		 * Field names must match the keys in "[MenuConfig]". language through middleShortcutKeys
		 * are the fields listed in SAVED_PREFERENCES.
		 */
		public static class MenuConfig {
			public String colorBarImage, backgroundImage, arrowLeftImage, arrowRightImage;
			public String connectedImage, disconnectedImage, connectImage, iconBorderImage;
			public String iconRedImage, iconRedFocusImage, iconOrangeImage, iconOrangeFocusImage;
			public String iconYellowImage, iconYellowFocusImage, iconGreenImage, iconGreenFocusImage;
			public String iconBlueImage, iconBlueFocusImage, iconIndigoImage, iconIndigoFocusImage;
			public String iconPurpleImage, iconPurpleFocusImage, iconSepiaImage, iconSepiaFocusImage;
			public String iconOriginalImage, iconOriginalFocusImage, iconGreyImage, iconGreyFocusImage;
			public String red, orange, yellow, green, blue, indigo, purple, sepia, original, grey;
			public String language, touchControl, textSelection;
			public String hueDegree, saturationDegree, brightnessDegree, contrastDegree;
			public String leftShortcutKeys, middleShortcutKeys;
		}

		/**
		 * save and restore walk every public field, so a field added here is stored for each
		 * connection. It must be a String, because save casts each value to String.
		 */
		public static class WindowConfig {
			public String type, name, description, icon, iconFocus, check, back, closeIcon;
			public String dialogImage, encoding, serverIpAddress, serverPort;
			public String account, password, keyword, sshUser;
		}

		/**
		 * This class and the nested classes are each filled from the section that carries their
		 * own simple name.
		 */
		public static class ImeConfig {
			public String arrowTopFile, arrowBottomFile, arrowLeftFile, arrowRightFile;

			public static class AlphaNumericConfig {
				public String buttons, normal, shift, focus, focusShift;
				public String fullwidth, fullwidthShift, fullwidthFocus, fullwidthFocusShift;
			}

			public static class ZhuyinConfig {
				public String buttons, keyboardImage, wordImage, wordSpreadImage, pressedImage;
				public String symbolImage, pressedSymbolImage, tableFile, preferenceName;
			}

			public static class PinyinConfig {
				public String keyLayout, keyboardImage, wordImage, wordSpreadImage, pressedImage;
				public String shiftKeyboardImage, pressedShiftImage, fullwidthImage;
				public String pressedFullwidthImage, fullwidthShiftImage, pressedFullwidthShiftImage;
				public String userDefinedAsset, preferencesName;
			}

			public static class KanaConfig {
				public String keyLayout, normalImage, kanjiImage, kanjiSpreadImage, cursorImage;
				public String hiraganaPressImage, shiftHiraganaImage, shiftHiraganaPressImage;
				public String katakanaImage, katakanaPressImage, shiftKatakanaImage;
				public String shiftKatakanaPressImage, halfKatakanaImage, halfKatakanaPressImage;
				public String shiftHalfKatakanaImage, shiftHalfKatakanaPressImage;
				public String userDefinedFile, preferenceName;
			}

			public static class BrowseConfig {
				public String buttonInfo, normalBitmapInfo, pressedBitmapInfo;
			}
		}
	}
}
