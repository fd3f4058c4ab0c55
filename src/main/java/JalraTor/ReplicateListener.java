/*
 * Declares callbacks for setting codes, pairs, triples, lists, counts and flag arrays, and for
 * clearing a value by its code.
 */
package JalraTor;

public interface ReplicateListener
{
	void setCode(int code, String value);

	void addList(String code, String value, final String[] flags);

	void setFlags(long replicatedCount, int fetchedCount, int insertedCount, final boolean[] flags);

	void setPair(String code, String value);

	void setTriple(String code, String value, String flags);

	void clearValue(String code);

	void setCount(String code, int count);
}
