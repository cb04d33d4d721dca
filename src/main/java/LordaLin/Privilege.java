/*
 * Names the privilege flags a DbUser can be given, All_priv among them.
 */
package LordaLin;

/**
 * The privileges a database user can hold.
 */
public enum Privilege {
	All_priv, Select_priv, Insert_priv, Update_priv, Delete_priv, Create_priv, Drop_priv, Grant_priv,
	Execute_priv, Show_db_priv, Show_view_priv, Create_user_priv
}
