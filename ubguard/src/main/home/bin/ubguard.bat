@echo off
rem Runs ubGuard with the given arguments, for example "bin\ubguard.bat start stby".
rem UBGUARD_CLASSPATH, when set, goes in front of the home's jars.
setlocal
set UBGUARD_CP=%~dp0..\ubguard.jar
if defined UBGUARD_CLASSPATH set UBGUARD_CP=%UBGUARD_CLASSPATH%;%UBGUARD_CP%
java -cp "%UBGUARD_CP%" com.landanex.ubguard.UBGuard %*
