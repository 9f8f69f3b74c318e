/*
 * Checks DBUpdate.readFileCommands on an in-memory H2 database through a proxy Connection that
 * forwards every call and records each Statement a call returns.
 */
package de.bramezo.update.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DBUpdateTest
{
    @Test
    public void runsTheCommandsOfAFileAndClosesTheirStatements() throws Exception
    {
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:dbupdate"))
        {
            List<Statement> statements = new ArrayList<Statement>();
            Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) ->
            {
                // Each call is forwarded unchanged to the real connection; only returned
                // Statements are collected.
                Object result = method.invoke(con, args);
                if (result instanceof Statement)
                {
                    statements.add((Statement) result);
                }
                return result;
            });
            // Three lines hold two commands, since the INSERT runs over two lines up to its ';'.
            // So two statements are expected, and each must be closed afterwards.
            DBUpdate.readFileCommands(recording, new BufferedReader(new StringReader("CREATE TABLE T (id INT);\nINSERT INTO T\nVALUES (1);\n")));
            assertEquals(2, statements.size());
            for (Statement statement : statements)
            {
                assertTrue(statement.isClosed());
            }
        }
    }
}
