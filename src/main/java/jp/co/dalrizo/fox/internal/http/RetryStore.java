/*
 * Holds one shared list of entries to resend: save replaces it with a copy of the given list, and
 * clear empties it, both synchronized on the class.
 */
package jp.co.dalrizo.fox.internal.http;

import java.util.ArrayList;
import java.util.List;

/**
 * 送信に失敗したパラメータを再送用に保持する
 */
public class RetryStore
{
	static List sRetryList = new ArrayList();

	public static synchronized void save(List list)
	{
		sRetryList = new ArrayList(list);
	}

	public static synchronized void clear()
	{
		sRetryList.clear();
	}
}
