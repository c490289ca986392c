/*
 * Keeps locked keys in one static concurrent set, so a lock lives only in this running JVM and
 * never expires on its own.
 */
package kd.scm.src.common.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 项目锁：按键加锁，不等待；加锁成功的一方负责解锁
 */
public class SrcProjectLockUtil {

	private static final Set<String> LOCKED_KEYS = ConcurrentHashMap.newKeySet();

	/**
	 * 自动开标的项目锁键
	 */
	public static String getBidAutoLockKey(long projectId) {
		return "src_bidautoopen_" + projectId;
	}

	/**
	 * 自动任务的项目锁键：按任务和项目加锁
	 */
	public static String getAutoTaskLockKey(String taskKey, long projectId) {
		return "src_autotask_" + taskKey + "_" + projectId;
	}

	/**
	 * 尝试锁定：该键未被锁定时锁定并返回true，已被锁定时立即返回false
	 */
	public static boolean tryLockProject(String lockKey) {
		return LOCKED_KEYS.add(lockKey);
	}

	/**
	 * 解除锁定
	 */
	public static void unLockProject(String lockKey) {
		// Removes the key whoever locked it; an absent key is ignored.
		LOCKED_KEYS.remove(lockKey);
	}
}
