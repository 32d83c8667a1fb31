import com.zalroren.dataaccess.ResDataConnector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Example: stores each command-line argument as a row of an embedded Derby
 * database through the default connector, then prints the rows back.
 */
public class Example extends ResDataConnector
{
	public static void main(String[] args) throws Exception
	{
		Example db = new Example();
		db.createConnection();
		try
		{
			db.executeUpdate(db.getDatabaseConnection().prepareStatement("CREATE TABLE names (id INT, name VARCHAR(200))"));
			PreparedStatement insert = db.getDatabaseConnection().prepareStatement("INSERT INTO names VALUES (?, ?)");
			for (int i = 0; i < args.length; i++)
			{
				insert.setInt(1, i + 1);
				insert.setString(2, args[i]);
				db.executeInsert(insert);
			}
			db.commit();

			PreparedStatement select = db.getDatabaseConnection().prepareStatement("SELECT id, name FROM names ORDER BY id");
			db.executeSelect(select);
			try (ResultSet rows = select.getResultSet())
			{
				while (rows.next())
				{
					System.out.println(rows.getInt(1) + " " + rows.getString(2));
				}
			}
			db.commit();
		} finally
		{
			db.releaseConnection();
		}
	}
}
