package psi.bioreactor.db;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.StringJoiner;

import psi.bioreactor.core.calibration.CalibrationFilter;

/**
 * Writes SQL text step by step, valid on H2 and PostgreSQL. Values are inserted as given: callers
 * quote strings with {@link #quote(String)}. A comparison that follows a condition or a closing
 * parenthesis gets an AND in front of it.
 */
public class SqlBuilder {
  private final StringBuilder sql = new StringBuilder();
  private int limit;
  /** A condition or ')' was the last thing written. */
  private boolean afterCond;
  private boolean afterAnd;
  private boolean hasCond;

  private SqlBuilder add(String s) {
    int len = sql.length();
    if (len > 0 && sql.charAt(len - 1) != '(' && !s.startsWith(")")) {
      sql.append(' ');
    }
    sql.append(s);
    afterCond = false;
    afterAnd = false;
    return this;
  }

  private static String list(String sep, Iterable<String> items, String suffix) {
    StringJoiner j = new StringJoiner(sep);
    for (String item : items) {
      if (item != null) {
        j.add(item + suffix);
      }
    }
    return j.toString();
  }

  private SqlBuilder cond(String c) {
    boolean and = afterCond;
    add(and ? "AND " + c : c);
    afterCond = true;
    hasCond = true;
    return this;
  }

  /** Columns; null ones are skipped. */
  public SqlBuilder select(String... cols) {
    return add("SELECT " + list(", ", Arrays.asList(cols), ""));
  }

  /** As {@link #select(String...)}, with at most top rows when top is above 0. */
  public SqlBuilder select(int top, String... cols) {
    limit = top;
    return select(cols);
  }

  public SqlBuilder selectDistinct(int top, String... cols) {
    limit = top;
    return add("SELECT DISTINCT " + list(", ", Arrays.asList(cols), ""));
  }

  public SqlBuilder from(String table) {
    return add("FROM " + table);
  }

  public SqlBuilder where() {
    return add("WHERE");
  }

  /** Adds WHERE with a raw condition; adds nothing for null. */
  public SqlBuilder where(String condition) {
    if (condition != null) {
      add("WHERE");
      cond(condition);
    }
    return this;
  }

  public SqlBuilder and() {
    if (!afterAnd) {
      add("AND");
      afterAnd = true;
    }
    return this;
  }

  public SqlBuilder eq(String col, Object val) {
    return cond(col + "=" + val);
  }

  public SqlBuilder neq(String col, Object val) {
    return cond(col + "<>" + val);
  }

  public SqlBuilder lt(String col, Object val) {
    return cond(col + "<" + val);
  }

  public SqlBuilder gt(String col, Object val) {
    return cond(col + ">" + val);
  }

  public SqlBuilder lte(String col, Object val) {
    return cond(col + "<=" + val);
  }

  public SqlBuilder gte(String col, Object val) {
    return cond(col + ">=" + val);
  }

  /** from &lt;= col &lt;= to; a negative to leaves the range open upwards. */
  public SqlBuilder intRange(String col, int from, int to) {
    gte(col, from);
    return to < 0 ? this : lte(col, to);
  }

  /** Orders ascending, or descending when asc is false. */
  public SqlBuilder orderBy(boolean asc, String... cols) {
    return add("ORDER BY " + list(", ", Arrays.asList(cols), asc ? "" : " DESC"));
  }

  /** Opens a group. */
  public SqlBuilder left() {
    return add("(");
  }

  /** Closes a group; it counts as a condition. */
  public SqlBuilder right() {
    add(")");
    afterCond = true;
    return this;
  }

  /** col IN, followed by a sub-select in a group. */
  public SqlBuilder inAny(String col) {
    hasCond = true;
    return add(col + " IN");
  }

  public SqlBuilder insertInto(String table) {
    return add("INSERT INTO " + table);
  }

  public SqlBuilder columns(Collection<String> cols) {
    return add("(" + list(", ", cols, "") + ")");
  }

  /** VALUES with count parameters. */
  public SqlBuilder values(int count) {
    return add("VALUES (" + list(", ", Collections.nCopies(count, "?"), "") + ")");
  }

  public SqlBuilder merge(String table) {
    return add("MERGE INTO " + table);
  }

  public SqlBuilder key(String col) {
    return add("KEY(" + col + ")");
  }

  public SqlBuilder update(String table) {
    return add("UPDATE " + table);
  }

  /** SET col=? for each column. */
  public SqlBuilder updateSet(Collection<String> cols) {
    return add("SET " + list(", ", cols, "=?"));
  }

  public SqlBuilder deleteFrom(String table) {
    return add("DELETE FROM " + table);
  }

  public SqlBuilder innerJoin(String table) {
    return add("INNER JOIN " + table);
  }

  public SqlBuilder outerJoin(String table) {
    return add("LEFT OUTER JOIN " + table);
  }

  public SqlBuilder leftJoin(String table) {
    return add("LEFT JOIN " + table);
  }

  public SqlBuilder rightJoin(String table) {
    return add("RIGHT JOIN " + table);
  }

  public SqlBuilder on(String col1, String col2) {
    return add("ON " + col1 + "=" + col2);
  }

  /** col LIKE the filter's pattern for col, when the filter sets one. */
  public SqlBuilder filterPattern(CalibrationFilter filter, String col) {
    String pattern = filter.getPattern(col);
    return pattern == null || pattern.isEmpty() ? this : cond(col + " LIKE " + quote(pattern));
  }

  /** col equal to the filter's number for col, when the filter sets one. */
  public SqlBuilder filterInt(CalibrationFilter filter, String col) {
    Integer val = filter.getInt(col);
    return val == null ? this : eq(col, val);
  }

  /** True when no condition has been added. */
  public boolean isDummy() {
    return !hasCond;
  }

  public void clear() {
    sql.setLength(0);
    limit = 0;
    afterCond = false;
    afterAnd = false;
    hasCond = false;
  }

  /** True right after a condition, where a further one needs an AND. */
  public boolean canCond() {
    return afterCond;
  }

  /** A string literal, with single quotes doubled. */
  public String quote(String s) {
    return "'" + s.replace("'", "''") + "'";
  }

  public String col(String table, String column) {
    return DatabaseCore.col(table, column);
  }

  @Override
  public String toString() {
    return limit > 0 ? sql + " LIMIT " + limit : sql.toString();
  }
}
