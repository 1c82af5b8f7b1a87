package hdi.edi.ediwriter;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

public class EdiWritingLevels {
	private final Map<Integer,Level> levels = new HashMap<>();
	private int hlCount = 0;

	/**
	 * Returns a new HL number when the level is empty or its object differs by equals from the
	 * stored one. Numbers come from one counter across all levels. A new level clears the deeper
	 * ones, so they get new HL numbers under it.
	 */
	public LevelStatus updateLevelIfNeeded(int levelIndex,Object obj) {
		Level level = levels.get(levelIndex);
		int count = -1;
		boolean isNewLevel = false;
		if (level == null) {
			level = new Level(levelIndex, obj);
			levels.put(levelIndex, level);
			level.count(++hlCount);
			count = level.count;
			isNewLevel = true;
		} else if (!obj.equals(level.obj())) {
			level.obj(obj);
			level.count(++hlCount);
			count = level.count;
			isNewLevel = true;
		} else {
			count = level.count;
		}
		if (isNewLevel) levels.keySet().removeIf(i -> i > levelIndex);
		return new LevelStatus(isNewLevel,count);
	}

	public static record LevelStatus(boolean isNewLevel,int levelHlCount) {

	}

	@Data @Accessors(fluent = true)
	public static class Level {
		private int levelIndex;
		private Object obj;
		/**
		 * The starting count is overwritten on creation.
		 */
		private int count = 1;

		public Level(int levelIndex, Object obj) {
			this.levelIndex = levelIndex;
			this.obj = obj;
		}

		public void inc() {count++;}
	}
}
