/*
 * A plain two-constant enum with no fields or methods.
 */
package jp.co.seltetix.decimel_basic;

enum ID_Service {
	DECIMEL,
	CC2650_IO;
}
