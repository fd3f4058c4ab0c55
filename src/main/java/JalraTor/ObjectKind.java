package JalraTor;

	enum ObjectKind
	{
		/**
		 * The kinds of database object this code tells apart.
		 */
		TABLE, FUNCTION, PROCEDURE
	};
