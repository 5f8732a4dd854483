package Model.DTO;

import java.util.Date;

public class DeviceSettingDTO {
    public int KioskServerComunicationTime;
    public int TabletServerComunicationTime;
    public int KioskScreenSaverTime;
    public String ScreenSaverMD5;
    public String WinnerMessageMD5;
    public Date LastUpdate;
}
