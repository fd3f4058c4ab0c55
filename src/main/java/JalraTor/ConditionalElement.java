package JalraTor;

/**
 * A keyword that may hold an else block: the block is taken out of its children when the
 * keyword receives it through addChild, and runs in place of the keyword's own rounds when those
 * do not run.
 */
interface ConditionalElement extends NamedNode {
}
