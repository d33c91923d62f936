/*
 * A plain enum of 18 constants, the last two set apart; reordering changes their ordinal values.
 */
package jp.co.seltetix.decimel_basic;

enum ID_Characteristic {
	BaseOperationMode,
	BaseSerialNumber,
	BaseFirmwareRevision,
	AuthChallenge,
	AuthPublicKeyField,
	AuthSignField,
	AuthElectricKeyNumber,
	AuthElectricKeyActivate,
	AuthElectricKeyExpire,
	AuthControl,
	InfoPowerLevel,
	InfoBatteryLevel,
	InfoTemperatureLevel,
	Config,
	ConfigRTC,
	Log,
	
	CC2650_IO_Config,
	CC2650_IO_Data;
}
