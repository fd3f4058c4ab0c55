package JalraTor;

/**
 * Flat table with 20 slots per row, one for each supported column type code.
 */
class JdbcTypeIndex
{
	private Invocable[] slots;
	private static int TYPE_SLOTS = 20;

	public JdbcTypeIndex(int columnCount)
	{
		slots = new Invocable[TYPE_SLOTS * columnCount];
	}
	
	public Invocable get(int rowIndex, int columnType) 
	{
		// Row r with slot s is stored at r * 20 + s; row 2, slot 5 is index 45.
		return slots[(rowIndex * TYPE_SLOTS) + toSlotIndex(columnType)];
	}

	public void set(int rowIndex, int columnType, Invocable value) {
		slots[(rowIndex * TYPE_SLOTS) + toSlotIndex(columnType)] = value;
	}

	// Maps a column type code to its slot within a row
	private int toSlotIndex(int columnType) 
	{
		switch(columnType) 
		{
		
		case -99:
			return 19;
		case -6:
			return 9;
		case -5:
			return 12;
		case -4:
			return 2;
		case -3:
			return 1;
		case -2:
			return 0;
		case 2:
			return 17;
		case 3:
			return 7;
		case 4:
			return 11;
		case 5:
			return 10;
		case 6:
			return 13;
		case 8:
			return 8;
		case 12:
			return 14;
		case 16:
			return 4;
		case 91:
			return 5;
		case 92:
			return 15;
		case 93:
			return 6;
		case 2000:
			return 16;
		case 2004:
			return 3;
		case 66647:
			return 18;
		// Type codes not listed here share slot 0 with code -2.
		default:
			return 0;
		}
	}
}
