/*
 * A plain enum of 36 constants in three blank-line-separated groups, with no fields or methods;
 * inserting or moving one changes the ordinal of those after it.
 */
package jp.co.seltetix.decimel_basic;

enum ID_Action {
	Noop,
	ReadOperationMode,
	ReadSerialNumber,
	ReadFirmwareRevision,
	ReadChallenge,
	WritePublicKeyX,
	WritePublicKeyY,
	WriteOwnerPublicKeyX,
	WriteOwnerPublicKeyY,
	WriteSignR,
	WriteSignS,
	WriteOwnerSignR,
	WriteOwnerSignS,
	WriteElectricKeyNumber,
	WriteElectricKeyActivate,
	WriteElectricKeyExpire,
	WriteGo,
	ReadResult,
	ReadPowerLevel,
	ReadBatteryLevel,
	ReadTemperatureLevel,
	ReadConfig,
	ReadConfigRTC,
	ReadLogEntry,
	WriteConfig,
	WriteConfigRTC,
	
	LasVegasOpen,
	Wait,
	Disconnect,
	DisconnectStatusError,
	
	CC2650_ReadConfigure,
	CC2650_WriteConfigureRemoteMode,
	CC2650_ReadData,
	CC2650_WriteDataRedLED,
	CC2650_WriteDataGreenLED,
	CC2650_WriteDataBuzzer;

	
}
