/*
 * Stores and reads sync conflict records in the sync_conflicts table through Room, turning
 * SyncConflictEntity objects into SQL rows and back. Writes run as suspending calls through
 * CoroutinesRoom.execute, each inside its own transaction, and reuse prepared statements kept in
 * fields. Reads come in two forms: observe methods return a Flow that reruns its query whenever
 * the sync_conflicts table is invalidated, and unresolvedCount and findById each run once with a
 * cancellation signal. A row counts as unresolved while resolved_at is NULL. The resolve methods
 * stamp it with a caller-supplied time, so the unresolved Flows re-emit without that row. One
 * Converters instance turns the applied fields list into a single string column and back.
 */
package ke.co.twinfusion.leadpulse.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ke.co.twinfusion.leadpulse.data.local.Converters;
import ke.co.twinfusion.leadpulse.data.local.entity.SyncConflictEntity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements SyncConflictDao against the RoomDatabase given to the constructor. Every SQL text is
 * a fixed string, and every caller value is bound as a parameter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncConflictDao_Impl implements SyncConflictDao {
  // Runs every statement and query in this class, owns the transactions used by the writes, and
  // tracks the table invalidations that make the observe Flows emit again.
  private final RoomDatabase db;

  // Builds and binds the INSERT OR REPLACE statement for one entity at a time; only insertAll uses
  // it.
  private final EntityInsertionAdapter<SyncConflictEntity> __insertionAdapterOfSyncConflictEntity;

  // Shared by the insert binding and by every row mapper, so applied_fields is encoded and decoded
  // by the same pair of conversions.
  private final Converters __converters = new Converters();

  // Reusable statement for resolve; each call acquires it, binds it and releases it again in a
  // finally block.
  private final SharedSQLiteStatement __preparedStmtOfResolve;

  // Reusable statement for resolveForRecord, acquired and released per call in the same way.
  private final SharedSQLiteStatement __preparedStmtOfResolveForRecord;

  // Reusable statement for repointRecord, acquired and released per call in the same way.
  private final SharedSQLiteStatement __preparedStmtOfRepointRecord;

  // Reusable statement for clear; it takes no parameters.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  // Stores the database and sets up the insertion adapter and the four statement holders that the
  // DAO methods acquire later.
  public SyncConflictDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfSyncConflictEntity = new EntityInsertionAdapter<SyncConflictEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE overwrites a row that clashes on a key instead of failing. nullif writes an
        // id of 0 as NULL so the table can assign the key; any other id, such as 7, is written as
        // given and replaces an existing row 7.
        return "INSERT OR REPLACE INTO `sync_conflicts` (`id`,`mutation_id`,`table_name`,`record_local_id`,`record_uuid`,`kind`,`field`,`server_value`,`client_value`,`server_updated_at`,`applied_fields`,`created_at`,`resolved_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncConflictEntity entity) {
        // Parameter indexes follow the column list in createQuery: 1 is id and 13 is resolved_at.
        // Adding or moving a column means changing both places together.
        statement.bindLong(1, entity.getId());
        // Mutation id, table name, local record id and kind are bound with no null branch, so the
        // entity must hold non-null values for them.
        statement.bindString(2, entity.getMutationId());
        statement.bindString(3, entity.getTable());
        statement.bindString(4, entity.getRecordLocalId());
        // The optional columns from record_uuid to server_updated_at each map a null property to
        // SQL NULL explicitly instead of binding a string.
        if (entity.getRecordUuid() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getRecordUuid());
        }
        statement.bindString(6, entity.getKind());
        if (entity.getField() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getField());
        }
        if (entity.getServerValue() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getServerValue());
        }
        if (entity.getClientValue() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getClientValue());
        }
        if (entity.getServerUpdatedAt() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getServerUpdatedAt());
        }
        // The converter folds the list into one string. If it returns null, the column gets NULL
        // and is decoded through the same converter on read.
        final String _tmpAppliedFields = __converters.stringListToString(entity.getAppliedFields());
        if (_tmpAppliedFields == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmpAppliedFields);
        }
        // created_at is a primitive long, so it is bound on every insert; the observe queries sort
        // on it.
        statement.bindLong(12, entity.getCreatedAt());
        // A null resolved_at stores NULL, which is exactly what the unresolved queries and the
        // unresolved count test for.
        if (entity.getResolvedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getResolvedAt());
        }
      }
    };
    // Holds the single-row resolve UPDATE, keyed by primary key.
    this.__preparedStmtOfResolve = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // resolved_at is parameter 1 and id is parameter 2; resolve binds them in that order.
        final String _query = "UPDATE sync_conflicts SET resolved_at = ? WHERE id = ?";
        return _query;
      }
    };
    // Holds the UPDATE that stamps every conflict of one local record.
    this.__preparedStmtOfResolveForRecord = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // There is no resolved_at IS NULL filter, so rows that are already resolved get their
        // timestamp replaced by the new one as well.
        final String _query = "UPDATE sync_conflicts SET resolved_at = ? WHERE record_local_id = ?";
        return _query;
      }
    };
    // Holds the UPDATE that moves conflicts from one local record id to another.
    this.__preparedStmtOfRepointRecord = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The new id is parameter 1 and the old id is parameter 2. Swapping them in repointRecord
        // would move rows the wrong way.
        final String _query = "UPDATE sync_conflicts SET record_local_id = ? WHERE record_local_id = ?";
        return _query;
      }
    };
    // Holds the DELETE that empties the table.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes resolved and unresolved rows alike.
        final String _query = "DELETE FROM sync_conflicts";
        return _query;
      }
    };
  }

  // Writes the whole list in one transaction, so either every row is saved or none is. An empty
  // list commits with no change. Two entities with the same non-zero id leave the later one in the
  // table, because of OR REPLACE.
  @Override
  public Object insertAll(final List<SyncConflictEntity> entities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only if every insert succeeds. On an exception,
        // endTransaction in finally rolls back the whole batch.
        db.beginTransaction();
        try {
          __insertionAdapterOfSyncConflictEntity.insert(entities);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Sets resolved_at to now on the row with this id. An unknown id updates no rows and raises no
  // error. The value of now is stored as given, so callers should use the same clock as
  // created_at.
  @Override
  public Object resolve(final long id, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the transaction opens. The outer finally returns it for
        // reuse even when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfResolve.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            // The changed-row count is discarded, so callers cannot tell whether the id matched
            // anything.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfResolve.release(_stmt);
        }
      }
    }, $completion);
  }

  // Marks every conflict whose record_local_id equals localId as resolved at now, in one UPDATE
  // inside a transaction. No match leaves the table unchanged.
  @Override
  public Object resolveForRecord(final String localId, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfResolveForRecord.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        // localId is bound with bindString and no null branch.
        _stmt.bindString(_argIndex, localId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfResolveForRecord.release(_stmt);
        }
      }
    }, $completion);
  }

  // Rewrites record_local_id from one value to another on all matching rows, resolved or not. For
  // example, rows with from "a" become "b". If from matches nothing, or from equals to, no row
  // changes.
  @Override
  public Object repointRecord(final String from, final String to,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRepointRecord.acquire();
        int _argIndex = 1;
        // to fills the SET parameter and from fills the WHERE parameter, matching the order in the
        // SQL text.
        _stmt.bindString(_argIndex, to);
        _argIndex = 2;
        _stmt.bindString(_argIndex, from);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfRepointRecord.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes all conflict rows in one transaction. Every observe Flow then emits an empty result,
  // and the counts emit 0.
  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        try {
          db.beginTransaction();
          try {
            // Uses executeUpdateDelete for a DELETE with no parameters; the row count is not
            // returned.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits all unresolved conflicts, newest created_at first, and emits again after any write to
  // sync_conflicts, including the writes in this class. The false flag means the query is not run
  // inside a transaction.
  @Override
  public Flow<List<SyncConflictEntity>> observeUnresolved() {
    final String _sql = "SELECT * FROM sync_conflicts WHERE resolved_at IS NULL ORDER BY created_at DESC";
    // The query is acquired once when the Flow is created and reused for every emission. It is
    // released only when the callable is finalized, not after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"sync_conflicts"}, new Callable<List<SyncConflictEntity>>() {
      @Override
      @NonNull
      public List<SyncConflictEntity> call() throws Exception {
        // Runs with no cancellation signal, and the cursor is closed in finally even if mapping a
        // row throws.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, and a missing column throws rather
          // than reading the wrong field from SELECT *.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMutationId = CursorUtil.getColumnIndexOrThrow(_cursor, "mutation_id");
          final int _cursorIndexOfTable = CursorUtil.getColumnIndexOrThrow(_cursor, "table_name");
          final int _cursorIndexOfRecordLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_local_id");
          final int _cursorIndexOfRecordUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "record_uuid");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfField = CursorUtil.getColumnIndexOrThrow(_cursor, "field");
          final int _cursorIndexOfServerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "server_value");
          final int _cursorIndexOfClientValue = CursorUtil.getColumnIndexOrThrow(_cursor, "client_value");
          final int _cursorIndexOfServerUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "server_updated_at");
          final int _cursorIndexOfAppliedFields = CursorUtil.getColumnIndexOrThrow(_cursor, "applied_fields");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfResolvedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "resolved_at");
          // The list is sized to the cursor's row count, so no resizing happens while rows are
          // added.
          final List<SyncConflictEntity> _result = new ArrayList<SyncConflictEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SyncConflictEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpMutationId;
            // Non-null columns are read directly with getString. Only the nullable ones below
            // check isNull first.
            _tmpMutationId = _cursor.getString(_cursorIndexOfMutationId);
            final String _tmpTable;
            _tmpTable = _cursor.getString(_cursorIndexOfTable);
            final String _tmpRecordLocalId;
            _tmpRecordLocalId = _cursor.getString(_cursorIndexOfRecordLocalId);
            final String _tmpRecordUuid;
            if (_cursor.isNull(_cursorIndexOfRecordUuid)) {
              _tmpRecordUuid = null;
            } else {
              _tmpRecordUuid = _cursor.getString(_cursorIndexOfRecordUuid);
            }
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpField;
            if (_cursor.isNull(_cursorIndexOfField)) {
              _tmpField = null;
            } else {
              _tmpField = _cursor.getString(_cursorIndexOfField);
            }
            final String _tmpServerValue;
            if (_cursor.isNull(_cursorIndexOfServerValue)) {
              _tmpServerValue = null;
            } else {
              _tmpServerValue = _cursor.getString(_cursorIndexOfServerValue);
            }
            final String _tmpClientValue;
            if (_cursor.isNull(_cursorIndexOfClientValue)) {
              _tmpClientValue = null;
            } else {
              _tmpClientValue = _cursor.getString(_cursorIndexOfClientValue);
            }
            final String _tmpServerUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfServerUpdatedAt)) {
              _tmpServerUpdatedAt = null;
            } else {
              _tmpServerUpdatedAt = _cursor.getString(_cursorIndexOfServerUpdatedAt);
            }
            final String _tmp;
            // applied_fields is read as a nullable string and handed to the converter even when
            // null, so the converter decides what an absent list becomes.
            if (_cursor.isNull(_cursorIndexOfAppliedFields)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfAppliedFields);
            }
            final List<String> _tmpAppliedFields;
            _tmpAppliedFields = __converters.stringToStringList(_tmp);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpResolvedAt;
            // The filter makes resolved_at NULL on every row here, but it is still read through
            // the nullable branch like the other queries.
            if (_cursor.isNull(_cursorIndexOfResolvedAt)) {
              _tmpResolvedAt = null;
            } else {
              _tmpResolvedAt = _cursor.getLong(_cursorIndexOfResolvedAt);
            }
            // The arguments must follow the order of the entity constructor's parameters;
            // reordering columns in the entity means changing this call.
            _item = new SyncConflictEntity(_tmpId,_tmpMutationId,_tmpTable,_tmpRecordLocalId,_tmpRecordUuid,_tmpKind,_tmpField,_tmpServerValue,_tmpClientValue,_tmpServerUpdatedAt,_tmpAppliedFields,_tmpCreatedAt,_tmpResolvedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the shared query only when the callable is garbage collected, since the Flow may
      // rerun the query at any time before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits up to limit conflicts of any state, newest first, and re-queries on every table change.
  // The limit is bound once, so a different limit needs a new Flow. A limit of 0 yields an empty
  // list, and in SQLite a negative LIMIT means no upper bound.
  @Override
  public Flow<List<SyncConflictEntity>> observeAll(final int limit) {
    final String _sql = "SELECT * FROM sync_conflicts ORDER BY created_at DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The limit is bound as a long on the reused query, so each re-run uses the same value.
    _statement.bindLong(_argIndex, limit);
    return CoroutinesRoom.createFlow(db, false, new String[] {"sync_conflicts"}, new Callable<List<SyncConflictEntity>>() {
      @Override
      @NonNull
      public List<SyncConflictEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMutationId = CursorUtil.getColumnIndexOrThrow(_cursor, "mutation_id");
          final int _cursorIndexOfTable = CursorUtil.getColumnIndexOrThrow(_cursor, "table_name");
          final int _cursorIndexOfRecordLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_local_id");
          final int _cursorIndexOfRecordUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "record_uuid");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfField = CursorUtil.getColumnIndexOrThrow(_cursor, "field");
          final int _cursorIndexOfServerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "server_value");
          final int _cursorIndexOfClientValue = CursorUtil.getColumnIndexOrThrow(_cursor, "client_value");
          final int _cursorIndexOfServerUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "server_updated_at");
          final int _cursorIndexOfAppliedFields = CursorUtil.getColumnIndexOrThrow(_cursor, "applied_fields");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfResolvedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "resolved_at");
          // The mapping below repeats the unresolved query's mapping. Here resolved_at may hold a
          // value, so resolved rows come back with a non-null resolvedAt.
          final List<SyncConflictEntity> _result = new ArrayList<SyncConflictEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SyncConflictEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpMutationId;
            _tmpMutationId = _cursor.getString(_cursorIndexOfMutationId);
            final String _tmpTable;
            _tmpTable = _cursor.getString(_cursorIndexOfTable);
            final String _tmpRecordLocalId;
            _tmpRecordLocalId = _cursor.getString(_cursorIndexOfRecordLocalId);
            final String _tmpRecordUuid;
            if (_cursor.isNull(_cursorIndexOfRecordUuid)) {
              _tmpRecordUuid = null;
            } else {
              _tmpRecordUuid = _cursor.getString(_cursorIndexOfRecordUuid);
            }
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpField;
            if (_cursor.isNull(_cursorIndexOfField)) {
              _tmpField = null;
            } else {
              _tmpField = _cursor.getString(_cursorIndexOfField);
            }
            final String _tmpServerValue;
            if (_cursor.isNull(_cursorIndexOfServerValue)) {
              _tmpServerValue = null;
            } else {
              _tmpServerValue = _cursor.getString(_cursorIndexOfServerValue);
            }
            final String _tmpClientValue;
            if (_cursor.isNull(_cursorIndexOfClientValue)) {
              _tmpClientValue = null;
            } else {
              _tmpClientValue = _cursor.getString(_cursorIndexOfClientValue);
            }
            final String _tmpServerUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfServerUpdatedAt)) {
              _tmpServerUpdatedAt = null;
            } else {
              _tmpServerUpdatedAt = _cursor.getString(_cursorIndexOfServerUpdatedAt);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfAppliedFields)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfAppliedFields);
            }
            final List<String> _tmpAppliedFields;
            // The same converter decodes applied_fields here, so rows written by insertAll
            // round-trip through one encode and one decode.
            _tmpAppliedFields = __converters.stringToStringList(_tmp);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpResolvedAt;
            if (_cursor.isNull(_cursorIndexOfResolvedAt)) {
              _tmpResolvedAt = null;
            } else {
              _tmpResolvedAt = _cursor.getLong(_cursorIndexOfResolvedAt);
            }
            _item = new SyncConflictEntity(_tmpId,_tmpMutationId,_tmpTable,_tmpRecordLocalId,_tmpRecordUuid,_tmpKind,_tmpField,_tmpServerValue,_tmpClientValue,_tmpServerUpdatedAt,_tmpAppliedFields,_tmpCreatedAt,_tmpResolvedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the number of rows with resolved_at NULL, and emits again after every table change. For
  // example, resolving one of three open conflicts takes the emitted value from 3 to 2.
  @Override
  public Flow<Integer> observeUnresolvedCount() {
    final String _sql = "SELECT COUNT(*) FROM sync_conflicts WHERE resolved_at IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"sync_conflicts"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always returns one row. The else branch yields 0 only if the cursor is
          // unexpectedly empty.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Reads column 0 by position, since the count column has no name to look up.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // A one-shot form of the unresolved count. The cancellation signal lets cancelling the calling
  // coroutine abort the running query.
  @Override
  public Object unresolvedCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM sync_conflicts WHERE resolved_at IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The signal passed to execute is also passed to the query itself, so cancellation reaches
        // the cursor.
        final Cursor _cursor = DBUtil.query(db, _statement, false, _cancellationSignal);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single run, unlike the Flow queries, which hold their
          // statement until finalize.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the unresolved conflicts of one local record and re-queries on every change to the
  // table. The SQL has no ORDER BY, so row order is not fixed by the query. The localId is bound
  // once, when the Flow is built.
  @Override
  public Flow<List<SyncConflictEntity>> observeForRecord(final String localId) {
    final String _sql = "SELECT * FROM sync_conflicts WHERE record_local_id = ? AND resolved_at IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds localId with bindString and no null branch, the same as the write methods.
    _statement.bindString(_argIndex, localId);
    return CoroutinesRoom.createFlow(db, false, new String[] {"sync_conflicts"}, new Callable<List<SyncConflictEntity>>() {
      @Override
      @NonNull
      public List<SyncConflictEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMutationId = CursorUtil.getColumnIndexOrThrow(_cursor, "mutation_id");
          final int _cursorIndexOfTable = CursorUtil.getColumnIndexOrThrow(_cursor, "table_name");
          final int _cursorIndexOfRecordLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_local_id");
          final int _cursorIndexOfRecordUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "record_uuid");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfField = CursorUtil.getColumnIndexOrThrow(_cursor, "field");
          final int _cursorIndexOfServerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "server_value");
          final int _cursorIndexOfClientValue = CursorUtil.getColumnIndexOrThrow(_cursor, "client_value");
          final int _cursorIndexOfServerUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "server_updated_at");
          final int _cursorIndexOfAppliedFields = CursorUtil.getColumnIndexOrThrow(_cursor, "applied_fields");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfResolvedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "resolved_at");
          // The list holds only this record's open rows. After resolveForRecord or repointRecord
          // moves or stamps them, the next emission is empty.
          final List<SyncConflictEntity> _result = new ArrayList<SyncConflictEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SyncConflictEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpMutationId;
            _tmpMutationId = _cursor.getString(_cursorIndexOfMutationId);
            final String _tmpTable;
            _tmpTable = _cursor.getString(_cursorIndexOfTable);
            final String _tmpRecordLocalId;
            _tmpRecordLocalId = _cursor.getString(_cursorIndexOfRecordLocalId);
            final String _tmpRecordUuid;
            if (_cursor.isNull(_cursorIndexOfRecordUuid)) {
              _tmpRecordUuid = null;
            } else {
              _tmpRecordUuid = _cursor.getString(_cursorIndexOfRecordUuid);
            }
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpField;
            if (_cursor.isNull(_cursorIndexOfField)) {
              _tmpField = null;
            } else {
              _tmpField = _cursor.getString(_cursorIndexOfField);
            }
            final String _tmpServerValue;
            if (_cursor.isNull(_cursorIndexOfServerValue)) {
              _tmpServerValue = null;
            } else {
              _tmpServerValue = _cursor.getString(_cursorIndexOfServerValue);
            }
            final String _tmpClientValue;
            if (_cursor.isNull(_cursorIndexOfClientValue)) {
              _tmpClientValue = null;
            } else {
              _tmpClientValue = _cursor.getString(_cursorIndexOfClientValue);
            }
            final String _tmpServerUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfServerUpdatedAt)) {
              _tmpServerUpdatedAt = null;
            } else {
              _tmpServerUpdatedAt = _cursor.getString(_cursorIndexOfServerUpdatedAt);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfAppliedFields)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfAppliedFields);
            }
            final List<String> _tmpAppliedFields;
            _tmpAppliedFields = __converters.stringToStringList(_tmp);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpResolvedAt;
            if (_cursor.isNull(_cursorIndexOfResolvedAt)) {
              _tmpResolvedAt = null;
            } else {
              _tmpResolvedAt = _cursor.getLong(_cursorIndexOfResolvedAt);
            }
            _item = new SyncConflictEntity(_tmpId,_tmpMutationId,_tmpTable,_tmpRecordLocalId,_tmpRecordUuid,_tmpKind,_tmpField,_tmpServerValue,_tmpClientValue,_tmpServerUpdatedAt,_tmpAppliedFields,_tmpCreatedAt,_tmpResolvedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up one conflict by primary key whether it is resolved or not, and completes with null
  // when no row has that id.
  @Override
  public Object findById(final long id,
      final Continuation<? super SyncConflictEntity> $completion) {
    // LIMIT 1 lets the query stop after the first match; the primary key allows at most one
    // anyway.
    final String _sql = "SELECT * FROM sync_conflicts WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<SyncConflictEntity>() {
      @Override
      @Nullable
      public SyncConflictEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMutationId = CursorUtil.getColumnIndexOrThrow(_cursor, "mutation_id");
          final int _cursorIndexOfTable = CursorUtil.getColumnIndexOrThrow(_cursor, "table_name");
          final int _cursorIndexOfRecordLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_local_id");
          final int _cursorIndexOfRecordUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "record_uuid");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfField = CursorUtil.getColumnIndexOrThrow(_cursor, "field");
          final int _cursorIndexOfServerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "server_value");
          final int _cursorIndexOfClientValue = CursorUtil.getColumnIndexOrThrow(_cursor, "client_value");
          final int _cursorIndexOfServerUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "server_updated_at");
          final int _cursorIndexOfAppliedFields = CursorUtil.getColumnIndexOrThrow(_cursor, "applied_fields");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfResolvedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "resolved_at");
          final SyncConflictEntity _result;
          // moveToFirst is false only when no row matched, which leads to the null result below.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpMutationId;
            _tmpMutationId = _cursor.getString(_cursorIndexOfMutationId);
            final String _tmpTable;
            _tmpTable = _cursor.getString(_cursorIndexOfTable);
            final String _tmpRecordLocalId;
            _tmpRecordLocalId = _cursor.getString(_cursorIndexOfRecordLocalId);
            final String _tmpRecordUuid;
            if (_cursor.isNull(_cursorIndexOfRecordUuid)) {
              _tmpRecordUuid = null;
            } else {
              _tmpRecordUuid = _cursor.getString(_cursorIndexOfRecordUuid);
            }
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpField;
            if (_cursor.isNull(_cursorIndexOfField)) {
              _tmpField = null;
            } else {
              _tmpField = _cursor.getString(_cursorIndexOfField);
            }
            final String _tmpServerValue;
            if (_cursor.isNull(_cursorIndexOfServerValue)) {
              _tmpServerValue = null;
            } else {
              _tmpServerValue = _cursor.getString(_cursorIndexOfServerValue);
            }
            final String _tmpClientValue;
            if (_cursor.isNull(_cursorIndexOfClientValue)) {
              _tmpClientValue = null;
            } else {
              _tmpClientValue = _cursor.getString(_cursorIndexOfClientValue);
            }
            final String _tmpServerUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfServerUpdatedAt)) {
              _tmpServerUpdatedAt = null;
            } else {
              _tmpServerUpdatedAt = _cursor.getString(_cursorIndexOfServerUpdatedAt);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfAppliedFields)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfAppliedFields);
            }
            final List<String> _tmpAppliedFields;
            _tmpAppliedFields = __converters.stringToStringList(_tmp);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpResolvedAt;
            if (_cursor.isNull(_cursorIndexOfResolvedAt)) {
              _tmpResolvedAt = null;
            } else {
              _tmpResolvedAt = _cursor.getLong(_cursorIndexOfResolvedAt);
            }
            // The same column-to-constructor mapping as the list queries, applied to a single row.
            _result = new SyncConflictEntity(_tmpId,_tmpMutationId,_tmpTable,_tmpRecordLocalId,_tmpRecordUuid,_tmpKind,_tmpField,_tmpServerValue,_tmpClientValue,_tmpServerUpdatedAt,_tmpAppliedFields,_tmpCreatedAt,_tmpResolvedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is used for one run only, so it is released along with the cursor.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list. The only converter used here is the Converters instance created in this
  // class's own field.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
