// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.sql.error;

/** What kind of failure a database error code stands for. */
public enum DBErrorType
{
	INVALID_DB_INFORMATION, FAILURE, INFORMATION, UNKNOWN
}
