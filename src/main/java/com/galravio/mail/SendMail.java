/*
 * Packages crash logs and user feedback into mail beans and sends them as plain text through
 * MailSender. For crashes, send reads every file in the app's crash directory on external storage
 * and mails their names and contents to the fixed destination. It deletes that directory only
 * after a successful send. For feedback, sendFeed mails app details, the contact, every field
 * declared on android.os.Build, and the user's text. Both paths use the same SMTP host, port 25,
 * authenticated account and sender address, and both need the Context given to the constructor.
 */
package com.galravio.mail;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.galravio.tools.DateManager;
import com.galravio.tools.LogSwitch;
import com.galravio.tools.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.http.util.EncodingUtils;

/**
 * 功能描述：崩溃及反馈邮件打包
 *
 */
public class SendMail {

    private final String TAG = "SendMail";

    /** 目标邮箱 **/
    private final String  destinationAddress = "feedback@mail.example";
    /** 发送邮件的账号 **/
    private final String  userName           = "demo_user";
    /** 发送邮件的密码 **/

    private final String  userPwd            = "YOUR_MAIL_PASSWORD";

    /**
     * Supplies the package name for the crash directory path, and the context Tools uses to read
     * app name, package and version.
     */
    private Context context;

    public SendMail(Context context){
        this.context = context;
    }

    /**
     * 功能描述：发送Crash邮件
     *
     */
    public void send() {
        // 获得配置之后我们新建一个邮件实体的Bean的引用
        MailBean mailBean = makeMail();
        // 打包过程出现异常
        if (mailBean == null) {
            // makeMail returns null when no crash text could be collected: storage not mounted, or
            // the directory is missing, unreadable or empty. In that case nothing is sent.
            LogSwitch.e(TAG, "send", "Crash打包过程出现异常");
            return;
        }
        // Sending blocks the calling thread until Transport.send finishes or fails.
        boolean result = new MailSender().sendTextMail(mailBean);
        // Crash files are removed only after a successful send, so after a failed send they remain
        // to be read again by a later send call.
        if (result) {
            LogSwitch.i(TAG, "send", "发送邮件成功!");
            //删除文件
            deleteFiles(new File(Environment.getExternalStorageDirectory().getPath() + "/"
                    + context.getPackageName() + "/crash/"));
        } else {
            LogSwitch.e(TAG, "send", "发送邮件失败!");
        }
    }

    /**
     * 功能描述：发送邮件
     *
     * @param content   内容
     * @param sender     联系人
     * @return
     */
    public boolean sendFeed(String content,String sender) {
        // 获得配置之后我们新建一个邮件实体的Bean的引用
        MailBean mailBean = makeFeedMail(content,sender);
        // Unlike send, there is no null check here because makeFeedMail always returns a bean.
        return new MailSender().sendTextMail(mailBean);
    }

    /**
     * 功能描述：设置需要的配置，就是把Bean中的字段填入对应的值即可
     * @param content   内容
     * @param sender     联系人
     * @return
     */
    private MailBean makeFeedMail(String content,String sender) {
        // 一旦涉及用户名和密码是否可用的验证问题，就尽量封装到一个Bean中,然后进行参数的设置
        MailBean mailBean = new MailBean();

        // 设置SMTP，这里设置的是网易
        mailBean.setMailServerHost("smtp.163.com");

        // 这是对应网易的SMTP的端口号
        mailBean.setMailServerPort("25");

        // 需要验证，因为网易的要验证你的用户名和密码
        mailBean.setValidate(true);

        // 登录用户名
        mailBean.setUserName(userName);

        // 密码
        mailBean.setUserPwd(userPwd);

        // 发送方邮件地址，完全按照这个格式
        mailBean.setFromAddress(userName + "@mail.example");

        // 设置目标邮件地址
        mailBean.setToAddress(destinationAddress);
        // Tools reads the app name, package and version from the context for the header lines of
        // the body.
        Tools tools = new Tools(context);
        //设置邮件主题
        mailBean.setMailTheme("FeedBack_Android");

        //设置邮件内容
        String contentTemp = "软件名称:"+tools.getSoftName()+"\n";
        contentTemp += "软件包名:"+tools.getSoftPackage()+"\n";
        contentTemp += "软件版本:"+tools.getSoftVersion()+"\n";
        contentTemp += "发送日期:"+new DateManager().getNormalDateAndTime()+"\n";
        contentTemp += "联系人:"+sender+"\n";

        //设备信息
        Field[] fields = Build.class.getDeclaredFields();
        // Every declared field of Build is read statically through reflection. Any field that
        // throws while being read or converted, such as one whose value is null, is logged and
        // skipped, and the loop continues with the rest.
        for (Field field : fields) {

            try {
                field.setAccessible(true);
                contentTemp+=field.getName()+"="+field.get(null).toString()+"\n";
            } catch (Exception e) {
                LogSwitch.e(TAG,"collectDeviceInfo", "收集异常信息时出错",e);
            }

        }
        // The user's text comes last, after the header lines and the device dump.
        contentTemp += "正文:" + content + "\n";
        mailBean.setMailContent(contentTemp);
        return mailBean;
    }

    /**
     * 功能描述：设置需要的配置，就是把Bean中的字段填入对应的值即可
     */
    private MailBean makeMail() {
        // 一旦涉及用户名和密码是否可用的验证问题，就尽量封装到一个Bean中,然后进行参数的设置
        MailBean mailBean = new MailBean();

        // 设置SMTP，这里设置的是网易
        mailBean.setMailServerHost("smtp.163.com");

        // 这是对应网易的SMTP的端口号
        mailBean.setMailServerPort("25");

        // 需要验证，因为网易的要验证你的用户名和密码
        mailBean.setValidate(true);

        // 登录用户名
        mailBean.setUserName(userName);

        // 密码
        mailBean.setUserPwd(userPwd);

        // 发送方邮件地址，完全按照这个格式
        mailBean.setFromAddress(userName + "@mail.example");

        // 设置目标邮件地址
        mailBean.setToAddress(destinationAddress);

        // The subject joins prefix, name, package, version and time with underscores. For example,
        // name Demo, package com.x and version 1.0 give Android_Demo_com.x_1.0_ followed by the
        // time text.
        Tools tools = new Tools(context);
        // 这里设置邮件主题
        String theme = "Android_";
        theme+=tools.getSoftName()+"_";
        theme+=tools.getSoftPackage()+"_";
        theme+=tools.getSoftVersion()+"_";
        theme+=new DateManager().getNormalDateAndTime();
        mailBean.setMailTheme(theme);

        // 设置邮件内容
        String content = getCrashFile();

        // 如果打包文件出现异常
        if (content == null) {
            // A null body makes the whole bean null, which send treats as a packaging failure.
            return null;
        }
        mailBean.setMailContent(content);
        return mailBean;
    }

    /**
     * 功能描述：获取CRASH
     *
     * @return
     */
    private String getCrashFile() {
        // result stays null unless the crash directory lists at least one file; from then on it is
        // at least an empty string.
        String result = null;
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            String filePath = Environment.getExternalStorageDirectory().getPath()
                    + "/" + context.getPackageName() + "/crash/";
            File logsPath = new File(filePath);
            if (logsPath.exists()) {
                // listFiles returns null if the path is not a readable directory; the result then
                // stays null.
                File[] files = new File(filePath).listFiles();
                if (files != null && files.length != 0) {
                    result = "";
                    for (int i = 0; i < files.length; i++) {
                        String tempPath = files[i].toString();
                        // The name keeps its leading slash; for example, .../crash/log1.txt gives
                        // /log1.txt.
                        String tempName = tempPath.substring(
                                tempPath.lastIndexOf("/"), tempPath.length());
                        result += tempName + "\n";
                        // A file that cannot be opened or read still contributes its name line,
                        // with only its contents missing. Try-with-resources closes the stream
                        // either way.
                        try (FileInputStream in = new FileInputStream(
                                    tempPath)) {
                            // available() is taken as the file size and the file is read with one
                            // call. The bytes are then decoded as UTF-8, followed by three
                            // newlines that separate it from the next file.
                            byte[] buffer = new byte[in.available()];
                            in.read(buffer);
                            result += EncodingUtils.getString(buffer, "UTF-8") + "\n\n\n";
                        } catch (FileNotFoundException e) {
                            LogSwitch.e(TAG, "getCrashFile", "FileNotFoundException",e);
                        } catch (IOException e) {
                            LogSwitch.e(TAG,"getCrashFile",  "IOException",e);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 功能描述：删除目录（文件夹）以及目录下的文件
     *
     * @param file
     *            被删除的文件或目录
     */
    private void deleteFiles(File file) {

        // A plain file is deleted directly. A path that is neither a file nor a directory, such as
        // one that does not exist, is left untouched.
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            // listFiles is null for an unreadable directory; in that case, and for an empty one,
            // only the directory itself is deleted.
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < childFile.length; i++) {
                deleteFiles(childFile[i]);
            }
            // The directory is deleted last because File.delete cannot remove a directory that
            // still has children.
            file.delete();
        }
    }

}
