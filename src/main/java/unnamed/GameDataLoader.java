/*
 * Reads the game's binary tables from resource files into static arrays that the rest of the game
 * reads directly. loadConfig reads config.bin: an offset table, four shared shorts, the counts
 * that size items, slots and DataConstants.itemTypes, per-entry scene lists and a table of item
 * records, then calls FlyerLoader.load. loadScene needs the offsets loadConfig stored: it skips to
 * one record of scenes.bin, reads scene flags, actor data and animation groups from it, then loads
 * that scene's key arrays from keyArray.bin. loadChoices and loadCss each read their own file.
 * Read errors are caught and printed, so arrays can be left partly filled.
 */
package unnamed;

import game.CGame;
import game.DebugFlags;
import game.IoUtil;

import java.io.DataInputStream;
import java.io.IOException;

import lt.resource.GRAS;

// 数据加载器
public final class GameDataLoader {

	public static int slotCount;	// 槽总数
	
	public static int choiceStates[];   // 选项状态
	
	private static byte[] itemExtra;
	
	public static byte[] itemParams;
	
	public static byte[] itemKinds;	// 子项种类
	public static short[] itemIds;	// 子项资源ID
	public static short[] itemArgs;	// 子项参数
	
	public static short  mapCount;  // 地图数量
	public static short  itemCount; // 子项数量
	public static Frame pendingItems[] = new Frame[100];
	public static Frame items[];	// 子项
	public static ResourceLoader pendingSlots[] = new ResourceLoader[100];
	public static ResourceLoader slots[];	// 槽
	public static int[][] keyArrays;		// 按键
	private static int configCount;
	
	private static int sceneIndex;		// 场景索引
	private static int itemTotal;
	public static int sceneActorCount;	// 场景角色总数
	
	public static short actorData[];		// 角色数据
	/**
	 * Start index in actorData of each scene actor, plus one closing entry equal to actorData's
	 * length.
	 */
	public static short[] actorDataIndex;
	public static int sceneOffset;
	public static short flags;	// scene flags; bits 2 and 4 turn on the background overlay

	/**
	 * configCount + 1 byte offsets; loadScene skips offsets[sceneIdx] bytes from the start of
	 * scenes.bin to reach a scene.
	 */
	private static int[] configOffsets;

	private static GameDataLoader instance;
	
	public static short[][] choiceSteps;  // 选项步骤
	
	public static String[][] choiceTexts;  // 选项文本 
	
	public static String[] choiceNames;   // 选项名称
	
	public static short[][][] choiceTargets;  // 选项目标
	public static short[][] sceneLists;
	public static int animGroupCount;	// 动画组总数
	public static byte[] animCounts;
	public static short[] animIds;
	public static short[][] animKeys;
	/**
	 * Per group and entry, the bytes filled by GRAS.read; each array is a stored count times 9
	 * bytes long.
	 */
	public static byte[][][] animData;
	
	public static short portraitAnimId,publicAnimId,iconAnimId,cfgShortF; // 通用数据2字节

	public static short[][] cssValues;

	// Scene flags of the current scene: the first short of its scenes.bin record.
	public static boolean hasFlag(byte flag) {
		return (flags & flag) != 0;
	}

	// 单例
	public static GameDataLoader getInstance() {
		if (instance == null) {
			instance = new GameDataLoader();
		}
		return instance;
	}

	private GameDataLoader() {
	}

	public static void loadConfig() {
		try {
			DataInputStream dis = new DataInputStream(IoUtil.openResource("/bin/config.bin"));
			// The entry count is one signed byte, and the offset table after it holds one more int
			// than there are entries.
			GameDataLoader.configCount = dis.readByte();
			configOffsets = new int[configCount + 1];
			for (int i = 0; i < configOffsets.length; i++) {
				configOffsets[i] = dis.readInt();
			}
			
			portraitAnimId = dis.readShort();
			publicAnimId = dis.readShort();
			iconAnimId = dis.readShort();
			cfgShortF = dis.readShort();	
			
			slotCount = dis.readShort(); // 槽总数
			itemCount = dis.readShort(); // 子项数量
			mapCount = dis.readShort();  // 地图数量
			
			// Reallocated on every call, unlike items and slots below, which are only created
			// while null, so a second call keeps their first sizes.
			DataConstants.itemTypes = new Frame[itemCount];
			
			if (items == null) {
				items = new Frame[mapCount];
			}
			if (slots == null) {
				slots = new ResourceLoader[slotCount];
			}
			// Each list is a short length followed by that many shorts.
			sceneLists = new short[configCount][];
			for (int i = 0; i < configCount; i++) {
				sceneLists[i] = new short[dis.readShort()];
				for (int j = 0; j < sceneLists[i].length; j++) {
					sceneLists[i][j]  = dis.readShort();
				}
			}
			
			// Each item record is seven bytes: id short, arg short, then kind, param and one more
			// byte; the record count is one signed byte.
			itemIds = new short[itemTotal = dis.readByte()];
			itemArgs = new short[itemTotal];
			itemKinds = new byte[itemTotal];
			itemParams = new byte[itemTotal];
			itemExtra = new byte[itemTotal];
			for (int i = 0; i < itemTotal; i++) {
				itemIds[i] = dis.readShort();
				itemArgs[i] = dis.readShort();
				itemKinds[i] = dis.readByte();
				itemParams[i] = dis.readByte();
				itemExtra[i] = dis.readByte();
			}
		
			dis.close();
		} catch (Exception e) {
			if (DebugFlags.debug) {
				System.out.println("/bin/config.binis  failing Load");
				e.printStackTrace();
			}
		}
		FlyerLoader.load();		
	}
	
	private static void loadAnimations(DataInputStream dataStream)
			throws IOException {
		// Reads a signed-byte group count, then per group an id short and an entry count byte, and
		// per entry a key short and a frame count byte; a count of 4 reads 36 bytes. The stream
		// must sit right after the actor block.
		animIds = new short[animGroupCount = dataStream.readByte()];
		animCounts = new byte[animGroupCount];
		animKeys = new short[animGroupCount][];
		animData = new byte[animGroupCount][][];
		for (int i = 0; i < animGroupCount; i++) {
			animIds[i] = dataStream.readShort();
			animCounts[i] = dataStream.readByte();
			animKeys[i] = new short[animCounts[i]];
			animData[i] = new byte[animCounts[i]][];
			for (int j = 0; j < animCounts[i]; j++) {
				animKeys[i][j] = dataStream.readShort();
				
				animData[i][j] = new byte[dataStream.readByte() * 9];
				GRAS.read(dataStream, animData[i][j]);
			}
		}
	}
	
	public static void loadChoices() {
		try {
			DataInputStream	dis = new DataInputStream(
					IoUtil.openResource("/bin/choice.bin"));
			// Layout: a short count, count + 1 int offsets, then per choice a step list, a UTF
			// name and a list of target shorts each followed by a UTF text.
			short choiceCount = dis.readShort();
			choiceStates = new int[choiceCount];
			// Every state starts at -1 as soon as the array exists, before any record is read.
			resetChoiceStates();
			int[] offsets = new int[choiceCount + 1];
			choiceNames = new String[choiceCount];
			choiceSteps = new short[choiceCount][];
			choiceTexts = new String[choiceCount][];
			choiceTargets = new short[choiceCount][][];

			// The offsets only move the stream past the table; records are then read back to back.
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = dis.readInt();
				
			}

			for (int i = 0; i < choiceCount; i++) {
				short len = dis.readShort();
				choiceSteps[i] = new short[len];
				for (int j = 0; j < choiceSteps[i].length; j++) {
					choiceSteps[i][j] = dis.readShort();
				}
				// readUTF reads a two-byte length prefix followed by modified UTF-8.
				choiceNames[i]=dis.readUTF();
				len = dis.readShort();
				choiceTexts[i] = new String[len];
				choiceTargets[i] = new short[len][];
				for (int j = 0; j < choiceTexts[i].length; j++) {
					len = dis.readShort();
					choiceTargets[i][j] = new short[len];
					for (int k = 0; k < choiceTargets[i][j].length; k++) {
						choiceTargets[i][j][k] = dis.readShort();
					}
					choiceTexts[i][j] = dis.readUTF();

				}
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 加载按键数组
	private static void loadKeyArrays(int sceneIndex) {
		// Opens keyArray.bin anew, reads a short count and count + 1 offsets, then jumps to the
		// given scene's block.
		try {
			DataInputStream dis = new DataInputStream(
					IoUtil.openResource("/bin/keyArray.bin"));
			int[] offsets = new int[dis.readShort() + 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = dis.readInt();
			}
			// skip counts from the current position, so these offsets are relative to the end of
			// the offset table.
			dis.skip(offsets[sceneIndex]);
			short arrayCount = dis.readShort();
			keyArrays = new int[arrayCount][];
			short elementCount;
			for (int i = 0; i < arrayCount; i++) {
				// Each stored count covers four ints, so a stored 3 reads 12 ints.
				elementCount = (short) (dis.readShort() << 2);
				keyArrays[i] = new int[elementCount];
				for (int j = 0; j < elementCount; j++) {
					keyArrays[i][j] = dis.readInt();
				}
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void loadCss() {
		try {
			DataInputStream	dis = new DataInputStream(IoUtil.openResource("/bin/CSS.bin"));
			// A short record count, then three shorts per record.
			cssValues = new short[dis.readShort()][3];
			
			for (int i = 0; i < cssValues.length; i++) {
				for (int j = 0; j < 3; j++) {
					cssValues[i][j] = dis.readShort();
				}
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void resetChoiceStates() {
		for(int i = 0; i < choiceStates.length; i++){
			choiceStates[i] = -1;
		}		
	}
	
	// 加载场景
	public final void loadScene(int sceneIdx) {
		// Only static fields are set, so the singleton merely serves as the receiver;
		// configOffsets must already be filled by loadConfig, since it is indexed here.
		try {
			DataInputStream dis = new DataInputStream(
					IoUtil.openResource("/bin/scenes.bin"));
			dis.skip(configOffsets[sceneIdx]);
			flags = dis.readShort();
			sceneIndex = dis.readShort();
			sceneOffset = dis.readInt();
			// One short is read and dropped to reach the actor count.
			dis.readShort();
			// CGame.actorSlots and CGame.actorRegions are replaced with arrays sized for this
			// scene.
			CGame.actorSlots = new short[sceneActorCount = dis.readShort()];
			int[] offsets = new int[sceneActorCount + 1];
			actorDataIndex = new short[sceneActorCount + 1];
			CGame.actorRegions = new long[sceneActorCount];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = dis.readInt();
				// Offsets are byte offsets into actorData; shifting right by one turns them into
				// short indices, so byte 40 becomes index 20.
				actorDataIndex[i] = (short) (offsets[i] >> 1);
			}
			// The last offset is the total byte length of the actor block.
			actorData = new short[offsets[sceneActorCount] >> 1];
			for (int i = 0; i < actorData.length; i++) {
				actorData[i] = dis.readShort();
			}		
			
			// Animation data follows the actor block in the same stream, so it must be read before
			// the stream is closed.
			loadAnimations(dis);
			dis.close();
			
			// A negative index skips loadKeyArrays, leaving the keyArrays of an earlier scene in
			// place.
			if (sceneIndex >= 0) {
				loadKeyArrays(sceneIndex);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
