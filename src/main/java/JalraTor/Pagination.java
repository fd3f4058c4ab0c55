package JalraTor;

/**
 * Pagination settings for paged queries.
 */
public class Pagination
{

    /**
     * Type constants. Only the offset type supports start, limit, total and descending; other
     * types throw on those getters.
     */
    public static int PAGINATION_OFFSET = 0;

    public static int PAGINATION_PAGE = 1;

    private final int start;

    private final int limit;

    private final int pageSize;

    private final int type;

    private final int total;

    private final boolean descending;

    private final boolean cached;

    /**
     * Copies the builder's values, so later builder changes do not affect this instance.
     */
    private Pagination(PaginationBuilder builder)
    {
        this.start = builder.start;
        this.limit = builder.limit;
        this.pageSize = builder.pageSize;
        this.type = builder.type;
        this.descending = builder.descending;
        this.total = builder.total;
        this.cached = builder.cached;
    }

    public int getStart()
    {
        if (this.type != PAGINATION_OFFSET)
        {
            throw new RuntimeException("Feature not implemented for this pagination type!");
        }
        return this.start;
    }

    public int getLimit()
    {
        if (this.type != PAGINATION_OFFSET)
        {
            throw new RuntimeException("Feature not implemented for this pagination type!");
        }
        return this.limit;
    }

    public int getTotal()
    {
        if (this.type != PAGINATION_OFFSET)
        {
            throw new RuntimeException("Feature not implemented for this pagination type!");
        }
        return this.total;
    }

    public boolean isCached()
    {
        return this.cached;
    }

    public int getType()
    {
        return this.type;
    }

    public boolean isDescending()
    {
        if (this.type != PAGINATION_OFFSET)
        {
            throw new RuntimeException("Feature not implemented for this pagination type!");
        }
        return this.descending;
    }

    public int getPageSize()
    {
        return this.pageSize;
    }

    /**
     * Whether the source may name its own next page ("CUSTOM:" tokens): only while the total is
     * unknown, since a known total fixes every page by its offset.
     */
    public boolean supportsCustomPages()
    {
        return this.total < 0;
    }

    public static final class PaginationBuilder
    {

        private int start;

        private int limit = 0;

        /**
         * -1 means total unknown. pageSize defaults to 5, and descending and cached default to
         * false.
         */
        private int total = -1;

        private int pageSize = 5;

        private final int type;

        private boolean descending = false;

        private boolean cached = false;

        /**
         * Constructor for the PaginationBuilder class.
         * Used to create Pagination objects in a builder pattern.
         *
         * @param type Constant representing the pagination type.
         */
        public PaginationBuilder(int type)
        {
            this.type = type;
        }

        /**
         * Sets the start index for pagination.
         *
         * @param start An integer specifying the start index of the pagination.
         * @return The PaginationBuilder instance with the updated start value.
         */
        public PaginationBuilder setStart(int start)
        {
            this.start = start;
            return (this);
        }

        /**
         * <p>
         * Sets the limit
         * </p>
         *
         * @param limit An integer specifying the maximum number of items to be returned.
         * @return The PaginationBuilder instance with the updated limit value.
         */
        public PaginationBuilder setLimit(int limit)
        {
            this.limit = limit;
            return (this);
        }

        /**
         * Sets the page size for pagination.
         *
         * @param pageSize An integer specifying the number of items per page.
         * @return The PaginationBuilder instance with the updated page size value.
         */
        public PaginationBuilder setPageSize(int pageSize)
        {
            this.pageSize = pageSize;
            return (this);
        }

        /**
         * Sets whether or not to sort the data in descending order.
         *
         * @param descending Boolean value indicating whether or not to sort the data in descending order.
         * @return The updated PaginationBuilder instance.
         */
        public PaginationBuilder setDescending(boolean descending)
        {
            this.descending = descending;
            return (this);
        }

        /**
         * <p>
         * Set the total number of items in the data set.
         * </p>
         *
         * @param total An integer of the total number of items in the data set.
         * @return The PaginationBuilder instance with the updated total value.
         */
        public PaginationBuilder setTotal(int total)
        {
            this.total = total;
            return (this);
        }

        /**
         * <p>
         * Sets the cached flag for pagination.
         * </p>
         *
         * @param cached A boolean flag indicating whether the pagination results should be cached or not.
         * @return The PaginationBuilder instance with the updated cached flag.
         */
        public PaginationBuilder setCached(boolean cached)
        {
            this.cached = cached;
            return (this);
        }

        /**
         * <p>
         * Builds a new instance of `Pagination` with the provided configuration.
         * </p>
         *
         * @return A new `Pagination` object encapsulating the configured parameters.
         */
        public Pagination build()
        {
            return new Pagination(this);
        }
    }

    /**
     * Unlike the builder, descending and cached default to true here, and total defaults to -1.
     */
    public static final class PageRequest
    {

        private final int start;

        private final int limit;

        private int total = -1;

        private final int type;

        private boolean descending = true;

        private boolean cached = true;

        /**
         * Creates a PageRequest instance.
         *
         * @param start The start index of the page.
         * @param limit The max items of the page.
         * @param type  The page size given to the built pagination.
         */
        public PageRequest(int start, int limit, int type)
        {
            this.type = type;
            this.start = start;
            this.limit = limit;
        }

        /**
         * Sets the descending flag for pagination.
         *
         * @param descending A boolean flag indicating whether the pagination results should be in descending order.
         * @return The PageRequest instance with the updated descending flag.
         */
        public PageRequest setDescending(boolean descending)
        {
            this.descending = descending;
            return (this);
        }

        /**
         * <p>
         * Sets the total number of items in the data set.
         * </p>
         *
         * @param total An integer representing the total number of items in the data set.
         * @return The PageRequest instance with the updated total value.
         */
        public PageRequest setTotal(int total)
        {
            this.total = total;
            return (this);
        }

        /**
         * Sets whether the paginated result should be cached or not.
         *
         * @param cached Boolean value indicating whether the paginated result should be cached or not.
         * @return The PageRequest instance with the cached property set.
         */
        public PageRequest setCached(boolean cached)
        {
            this.cached = cached;
            return this;
        }

        /**
         * Builds an offset Pagination object using the provided parameters.
         *
         * @return The built Pagination object.
         */
        public Pagination build()
        {
            // Always builds an offset pagination. The constructor's type argument is passed in as
            // the page size, not as the pagination type.
            return new PaginationBuilder(Pagination.PAGINATION_OFFSET).setCached(this.cached).setDescending(this.descending).setPageSize(this.type).setStart(this.start).setTotal(this.total).setLimit(this.limit).build();
        }
    }
}
