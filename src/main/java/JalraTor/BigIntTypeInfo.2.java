package JalraTor;

import java.sql.Types;

/**
 * Links the BIGINT column type to java.sql.Types.BIGINT.
 */
class BigIntTypeInfo extends AbstractColumnType {

	public BigIntTypeInfo() {
		super(BIGINT, Types.BIGINT);
	}

}
