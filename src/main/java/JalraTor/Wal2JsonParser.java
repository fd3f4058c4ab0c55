package JalraTor;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Parses the JSON documents of the wal2json plugin into ValueHolder messages, one a change of the
 * transaction. The type codes are those of TestDecodingParser: 0 for insert, 1 for update and 2
 * for delete. Deletes carry the old key values. commitTime holds the transaction's timestamp,
 * present when the slot is read with include-timestamp.
 */
class Wal2JsonParser extends LogicalDecodingParser
{
	public String commitTime;

	private final TestDecodingParser valueParser = new TestDecodingParser(0);

	public Queue<ValueHolder> parseChanges(String data) throws Exception
	{
		Queue<ValueHolder> msgs = new LinkedList<ValueHolder>();
		JsonReader reader = new JsonReader();
		reader.setOption("StringProcessingOptions=1");
		reader.setInput(data);
		try
		{
			reader.parse();
		}
		catch(Exception ex)
		{
			throw new ConnectorException("[Wal2Json]", "Failed to parse log data, raw value: " + data, ex);
		}

		commitTime = reader.setPath("/json/timestamp") ? reader.getText() : null;

		Hashtable cToColMap = new Hashtable();
		for (int i = 0; i < columns.length; i++)
			cToColMap.put(columns[i].getColumnName(), i);

		for (int c = 1; reader.setPath("/json/change/[" + c + "]"); c++)
		{
			String change = "/json/change/[" + c + "]";
			reader.setPath(change + "/kind");
			String kind = reader.getText();
			ValueHolder msg = new ValueHolder();
			String prefix;
			if ("insert".equals(kind))
			{
				msg.type = 0;
				prefix = "column";
			}
			else if ("update".equals(kind))
			{
				msg.type = 1;
				prefix = "column";
			}
			else if ("delete".equals(kind))
			{
				msg.type = 2;
				change = change + "/oldkeys";
				prefix = "key";
			}
			else
				continue;

			msg.values = new Object[columns.length];
			for (int i = 1; reader.setPath(change + "/" + prefix + "names/[" + i + "]"); i++)
			{
				String name = reader.getText();
				if (!cToColMap.containsKey(name))
					continue;
				reader.setPath(change + "/" + prefix + "types/[" + i + "]");
				String type = reader.getText();
				reader.setPath(change + "/" + prefix + "values/[" + i + "]");
				if (reader.getNodeType() == JsonReader.TYPE_NULL)
					continue;
				msg.values[(Integer)cToColMap.get(name)] = parseValue(reader.getText(), type);
			}
			msgs.offer(msg);
		}
		return msgs;
	}

	/**
	 * Converts a value by the JDBC type of the PostgreSQL type name, as test_decoding values are.
	 */
	public Object parseValue(String data, String typeData) throws Exception
	{
		return valueParser.parseValue(data, typeData);
	}
}
