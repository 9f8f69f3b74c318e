CREATE TABLE DeviceData (id VARCHAR(36) PRIMARY KEY, manufacturer VARCHAR(100), model VARCHAR(100), version VARCHAR(100), serialnumber VARCHAR(100), modbusId INT);
CREATE TABLE InverterData (id VARCHAR(36) PRIMARY KEY, creationTime TIMESTAMP, device_id VARCHAR(36) REFERENCES DeviceData(id), status VARCHAR(30), dcVoltage DOUBLE, dcAmpere DOUBLE, acPower DOUBLE, solarPower DOUBLE, consumedPower DOUBLE, acFrequence DOUBLE, lifeTimePower DOUBLE);
CREATE INDEX InverterData_creationTime ON InverterData(creationTime);
CREATE TABLE MeterData (id VARCHAR(36) PRIMARY KEY, creationTime TIMESTAMP, device_id VARCHAR(36) REFERENCES DeviceData(id), totalPower DOUBLE);
CREATE INDEX MeterData_creationTime ON MeterData(creationTime);
CREATE TABLE BatteryData (id VARCHAR(36) PRIMARY KEY, creationTime TIMESTAMP, device_id VARCHAR(36) REFERENCES DeviceData(id), status VARCHAR(30), availableEnergy DOUBLE, currentAmpere DOUBLE, currentVoltage DOUBLE, currentPower DOUBLE, lifeTimeExport DOUBLE, lifeTimeImport DOUBLE, loadedPercent DOUBLE, maxEnergy DOUBLE, ratedEnergy DOUBLE);
CREATE INDEX BatteryData_creationTime ON BatteryData(creationTime);
