package JalraTor;

/**
 * The page tokens kept in a state store under "tokenlist", queued by the page providers after a
 * page's own next token.
 */
class TokenList implements RowStateHandler {
    private String[] tokens;

    public TokenList(String[] tokens) {
        this.tokens = tokens == null ? new String[0] : tokens.clone();
    }

    public String[] getTokens() {
        return this.tokens.clone();
    }

    /**
     * A closed list holds no tokens.
     */
    @Override
    public void close() {
        this.tokens = new String[0];
    }
}
