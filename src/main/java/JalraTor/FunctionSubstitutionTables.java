package JalraTor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The function substitutions of the two normalization passes.
 */
final class FunctionSubstitutionTables {
  /**
   * FunctionSubstitute: functions written under another dialect's name or form, given the
   * engine's own.
   */
  public static final List<ColumnResolver2> functionTable = Collections.unmodifiableList(Arrays.<ColumnResolver2>asList(
      new CharacterLengthColumnRewriter(),
      new CharLengthRewriter(),
      new RepeatToReplicateRewriter(),
      new InsertFormulaRewriter(),
      new NowColumnResolver()));

  /**
   * CoreFunctionSubstitute: conditional functions expanded into the core CASE expression.
   */
  public static final List<ColumnResolver2> coreFunctionTable = Collections.unmodifiableList(Arrays.<ColumnResolver2>asList(
      new CoalesceRewriter(),
      new IfToCaseRewriter(),
      new IifToCaseRewriter(),
      new NullIfColumnRewriter()));

  private FunctionSubstitutionTables() {
  }
}
