/*
 * Keeps one bank row per warp with running totals, plus a log of deposit and withdrawal
 * transactions, using JDBC. Every public operation first calls ensureBankSync to insert a zero row
 * when none exists, then reads the row with loadBank. deposit and withdraw then compute the new
 * totals, write them with saveBank and record a row through insertTransaction. Both writes run
 * inside one manual transaction that commits or rolls back as a whole. Amounts are stored as plain
 * decimal strings, times as epoch milliseconds, and the database type selects the
 * conflict-ignoring insert form and whether reads take a row lock.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.configuration.DatabaseType;
import org.bralevan.axoplayerwarps.database.DatabaseManager;
import org.bralevan.axoplayerwarps.database.DbExecutor;
import org.bralevan.axoplayerwarps.database.SqlRuntimeException;
import org.bralevan.axoplayerwarps.model.BankTransaction;
import org.bralevan.axoplayerwarps.model.WarpBank;

public final class JdbcBankRepository implements BankRepository {
    private final DatabaseManager databaseManager;
    private final DbExecutor executor;
    /**
     * Chooses the ensureSql dialect and whether loadBank appends FOR UPDATE.
     */
    private final DatabaseType type;

    public JdbcBankRepository(DatabaseManager databaseManager, DbExecutor executor, DatabaseType type) {
        this.databaseManager = databaseManager;
        this.executor = executor;
        this.type = type;
    }

    @Override
    public CompletableFuture<WarpBank> ensureBank(UUID warpId) {
        // Creates the zero row when it is missing and returns the row's current state.
        return executor.supply("bank.ensure", () -> {
            try (Connection connection = databaseManager.connection()) {
                ensureBankSync(connection, warpId);
                return loadBank(connection, warpId);
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot ensure bank", exception);
            }
        });
    }

    @Override
    public CompletableFuture<WarpBank> deposit(UUID warpId, UUID actorUuid, String currencyId, BigDecimal gross, BigDecimal tax, BigDecimal net) {
        return executor.supply("bank.deposit", () -> {
            try (Connection connection = databaseManager.connection()) {
                // The row is ensured before the transaction, so no lock of that insert is held
                // while loadBank locks the row.
                ensureBankSync(connection, warpId);
                // The caller's autocommit mode is saved so the finally block can restore it before
                // the connection is closed, whether the transaction commits or fails.
                boolean autoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                try {
                    // New totals are computed in Java from the row just read and locked, not by
                    // SQL arithmetic.
                    WarpBank current = loadBank(connection, warpId);
                    // Example: with available 10, a deposit of gross 100, tax 5 and net 95 gives
                    // available 105, adds 100 to historicalTotal and 5 to taxesPaid, and raises
                    // transactions by one.
                    WarpBank next = new WarpBank(
                            warpId,
                            current.available().add(net),
                            current.historicalTotal().add(gross),
                            current.taxesPaid().add(tax),
                            current.transactions() + 1,
                            Instant.now());
                    saveBank(connection, next);
                    // The logged row records the given gross, tax and net amounts with type
                    // DEPOSIT and a fresh random id.
                    insertTransaction(connection, new BankTransaction(UUID.randomUUID(), warpId, actorUuid, "DEPOSIT", currencyId, gross, tax, net, Instant.now()));
                    connection.commit();
                    return next;
                } catch (SQLException exception) {
                    // A failure in either write undoes both the balance update and the transaction
                    // row before the exception is rethrown and then wrapped.
                    connection.rollback();
                    throw exception;
                } finally {
                    connection.setAutoCommit(autoCommit);
                }
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot deposit into bank", exception);
            }
        });
    }

    @Override
    public CompletableFuture<Optional<BankTransaction>> withdraw(UUID warpId, UUID actorUuid, String currencyId, BigDecimal amount, BigDecimal fee) {
        return executor.supply("bank.withdraw", () -> {
            try (Connection connection = databaseManager.connection()) {
                ensureBankSync(connection, warpId);
                boolean autoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                try {
                    WarpBank current = loadBank(connection, warpId);
                    // The fee comes out of the balance on top of the amount itself.
                    BigDecimal total = amount.add(fee);
                    // Refuses when the balance cannot cover amount plus fee, or when the amount is
                    // zero or negative.
                    if (current.available().compareTo(total) < 0 || amount.signum() <= 0) {
                        // The refusal rolls back explicitly, which ends the open transaction and
                        // any lock taken by loadBank before the method returns empty.
                        connection.rollback();
                        return Optional.empty();
                    }
                    // Example: available 50, amount 40 and fee 5 give a total of 45, so available
                    // becomes 5 and taxesPaid grows by 5. historicalTotal stays unchanged because
                    // only deposits add to it.
                    WarpBank next = new WarpBank(
                            warpId,
                            current.available().subtract(total),
                            current.historicalTotal(),
                            current.taxesPaid().add(fee),
                            current.transactions() + 1,
                            Instant.now());
                    saveBank(connection, next);
                    // Gross and net are both the amount and tax is the fee, so the logged net
                    // leaves out the fee even though the balance also lost it.
                    BankTransaction transaction = new BankTransaction(UUID.randomUUID(), warpId, actorUuid, "WITHDRAW", currencyId, amount, fee, amount, Instant.now());
                    insertTransaction(connection, transaction);
                    connection.commit();
                    // Only a committed withdrawal returns a present Optional; an empty Optional
                    // means the withdrawal was refused.
                    return Optional.of(transaction);
                } catch (SQLException exception) {
                    connection.rollback();
                    throw exception;
                } finally {
                    connection.setAutoCommit(autoCommit);
                }
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot withdraw from bank", exception);
            }
        });
    }

    @Override
    public CompletableFuture<WarpBank> bank(UUID warpId) {
        return executor.supply("bank.get", () -> {
            try (Connection connection = databaseManager.connection()) {
                // Reading a bank also creates its zero row when it is absent, so bank and
                // ensureBank return the same result.
                ensureBankSync(connection, warpId);
                return loadBank(connection, warpId);
            } catch (SQLException exception) {
                throw new SqlRuntimeException("Cannot load bank", exception);
            }
        });
    }

    /**
     * Relies on the insert skipping an existing row, which leaves that row unchanged, so this can
     * safely run before every operation.
     */
    private void ensureBankSync(Connection connection, UUID warpId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(ensureSql())) {
            statement.setString(1, warpId.toString());
            statement.executeUpdate();
        }
    }

    private String ensureSql() {
        return switch (type) {
            // A new bank starts with its amounts stored as the string '0', zero transactions and
            // no last transaction time.
            case SQLITE -> "INSERT OR IGNORE INTO warp_bank(warp_id, available, historical_total, taxes_paid, transactions, last_transaction_at) VALUES(?, '0', '0', '0', 0, NULL)";
            case MYSQL, MARIADB -> "INSERT IGNORE INTO warp_bank(warp_id, available, historical_total, taxes_paid, transactions, last_transaction_at) VALUES(?, '0', '0', '0', 0, NULL)";
            case POSTGRESQL -> "INSERT INTO warp_bank(warp_id, available, historical_total, taxes_paid, transactions, last_transaction_at) VALUES(?, '0', '0', '0', 0, NULL) ON CONFLICT DO NOTHING";
        };
    }

    private WarpBank loadBank(Connection connection, UUID warpId) throws SQLException {
        // Inside a transaction the row stays locked until commit, so concurrent updates wait for it;
        // plain reads take no lock, and SQLite has one connection and no FOR UPDATE.
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM warp_bank WHERE warp_id = ?"
                + (type == DatabaseType.SQLITE || connection.getAutoCommit() ? "" : " FOR UPDATE"))) {
            statement.setString(1, warpId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return SqlMappers.bank(resultSet);
                }
                // If the row is still missing, a zero-filled bank with a null last time is
                // returned instead of an error.
                return new WarpBank(warpId, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0, null);
            }
        }
    }

    private void saveBank(Connection connection, WarpBank bank) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE warp_bank SET available = ?, historical_total = ?, taxes_paid = ?, transactions = ?, last_transaction_at = ? WHERE warp_id = ?
                """)) {
            // toPlainString keeps amounts out of exponent form; for example, a BigDecimal of 1E+3
            // is stored as 1000.
            statement.setString(1, bank.available().toPlainString());
            statement.setString(2, bank.historicalTotal().toPlainString());
            statement.setString(3, bank.taxesPaid().toPlainString());
            statement.setLong(4, bank.transactions());
            if (bank.lastTransactionAt() == null) {
                // A null time is written as SQL NULL through setObject, because setLong cannot
                // take null.
                statement.setObject(5, null);
            } else {
                statement.setLong(5, bank.lastTransactionAt().toEpochMilli());
            }
            statement.setString(6, bank.warpId().toString());
            // This is an update only and changes nothing when no row exists, which is why every
            // caller ensures the row first.
            statement.executeUpdate();
        }
    }

    private void insertTransaction(Connection connection, BankTransaction transaction) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO warp_transactions(id, warp_id, actor_uuid, type, currency_id, gross_amount, tax_amount, net_amount, created_at)
                VALUES(?,?,?,?,?,?,?,?,?)
                """)) {
            statement.setString(1, transaction.id().toString());
            statement.setString(2, transaction.warpId().toString());
            // A null actor is stored as SQL NULL.
            statement.setString(3, transaction.actorUuid() == null ? null : transaction.actorUuid().toString());
            statement.setString(4, transaction.type());
            statement.setString(5, transaction.currencyId());
            // Amounts use the same plain-string form as the bank totals.
            statement.setString(6, transaction.grossAmount().toPlainString());
            statement.setString(7, transaction.taxAmount().toPlainString());
            statement.setString(8, transaction.netAmount().toPlainString());
            statement.setLong(9, transaction.createdAt().toEpochMilli());
            statement.executeUpdate();
        }
    }
}
