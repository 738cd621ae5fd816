package app.call;

/**
 * The same database as DatabaseSession, under the name the contacts code uses.
 */
public class DatabaseAdapter extends DatabaseSession
{
}
