// Stand-in for the FileTransferClient of later edtFTPj releases (not served; the served edtFTPj
// 1.5.3 lacks it): the members the code calls, handing on to the served FTPClient of 1.5.3.
package com.enterprisedt.net.ftp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public class FileTransferClient {

    private final FTPClient client = new FTPClient();
    private String userName;
    private String password;

    public void setRemoteHost(String remoteHost) throws IOException, FTPException {
        client.setRemoteHost(remoteHost);
    }

    public void setRemotePort(int remotePort) throws FTPException {
        client.setRemotePort(remotePort);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Connects, logs in and switches to binary passive transfers. */
    public void connect() throws IOException, FTPException {
        client.connect();
        client.login(userName, password);
        client.setConnectMode(FTPConnectMode.PASV);
        client.setType(FTPTransferType.BINARY);
    }

    public void changeDirectory(String directory) throws IOException, FTPException {
        client.chdir(directory);
    }

    public FTPFile[] directoryList() throws IOException, FTPException, ParseException {
        return client.dirDetails(".");
    }

    public void rename(String from, String to) throws IOException, FTPException {
        client.rename(from, to);
    }

    /** The whole remote file, read before the stream is handed out. */
    public InputStream downloadStream(String remoteFile) throws IOException, FTPException {
        return new ByteArrayInputStream(client.get(remoteFile));
    }

    public void deleteFile(String remoteFile) throws IOException, FTPException {
        client.delete(remoteFile);
    }

    public void disconnect() throws IOException, FTPException {
        client.quit();
    }
}
