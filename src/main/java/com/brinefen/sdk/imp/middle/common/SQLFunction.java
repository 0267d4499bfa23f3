/*
 * Static helpers that run SQL on the local chat database through DBManager and keep some results
 * in static fields. initTable fills MESSAGE_ID, MAX_MSG_ID and content for the current uuid, and
 * reloads the saved orders into YoFiSdkImp. getMessageId then hands out ids by incrementing
 * MESSAGE_ID in memory, so it depends on initTable having run first. Each write method creates a
 * DBHelper in the shared helper field, opens it, runs one statement with positional arguments
 * through a new DBManager, and closes both. The read methods use only a DBManager and filter
 * message1 or chat1 rows by uuid.
 */
package com.brinefen.sdk.imp.middle.common;

import android.content.Context;
import android.util.Log;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.data.Content;
import com.brinefen.sdk.imp.middle.data.Message;
import com.brinefen.sdk.imp.middle.data.Order;
import com.brinefen.sdk.imp.middle.manager.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

/*****************************************
 *
 *  SQL数据库操作方法
 *
 *********************************************/

public class SQLFunction {

	/**
	 * Highest local message id: initTable sets it from the stored rows, and getMessageId raises
	 * it. It lives only in memory.
	 */
	public static long MESSAGE_ID;
	/**
	 * Largest msg_id stored for the current uuid. getMaxMsgId resets it to 0 before reading;
	 * initTable does not, so there it keeps any earlier value when no number is found.
	 */
	public static long MAX_MSG_ID;
	
	/**
	 * Every write method and initTable replace this reference, so calls made at the same time
	 * share and overwrite one field.
	 */
	static DBHelper helper;
	/**
	 * initTable sets this to the newest content1 row for the current uuid. It keeps its previous
	 * value, null at start, when no such row exists.
	 */
	public static Content content;


	public static void initTable(Context context)
	{

		helper = new DBHelper(context);

        // Opening the database runs DBHelper.onCreate when chat.db does not exist yet, so the
        // tables are there before the queries below.
        helper.getReadableDatabase();

		DBManager dbManager = new DBManager(context);

		dbManager.createMessage();

		// Any exception in one step skips every later step. For example, if the chat1 query fails,
		// content, MAX_MSG_ID and the orders are not loaded.
		try{

			//初始化message_id;
			ArrayList<HashMap<String, String>> messageIdRows = dbManager.querySQLite("select max(id) as max_id from message1", null);

			if(messageIdRows.size() > 0){

				String message_id = messageIdRows.get(0).get("max_id");

				if(!"".equals(message_id) ){

					MESSAGE_ID = Long.parseLong(message_id);
				}
			}

			// Running after the message1 read, this replaces MESSAGE_ID whenever chat1 gives a
			// value, even one lower than message1's.
			ArrayList<HashMap<String, String>> chatIdRows = dbManager.querySQLite("select max(id) as max_id from chat1", null);
			if(chatIdRows.size() > 0){
				String message_id = chatIdRows.get(0).get("max_id");

				if(!"".equals(message_id)){
					MESSAGE_ID = Long.parseLong(message_id);
				}
			}



			//初始化content
			if(YoFiSdkImp.instance().getUuid() != null){

				// Sorting by id descending with limit 1 picks the newest content row for this
				// uuid.
				ArrayList<HashMap<String, String>> contentRows = dbManager.querySQLite("select * from content1 where uuid = ? order by id desc limit 1", uuidArgs(YoFiSdkImp.instance().getUuid()));

				if(contentRows.size() > 0){

					HashMap<String, String> mapContent = contentRows.get(0);
					long content_id = Long.parseLong(mapContent.get("id"));
					int flag = Integer.parseInt(mapContent.get("flag"));
					content = new Content(content_id);
					content.setFlag(flag);
				}
			}

			//初始化MAX MSG ID
			if(YoFiSdkImp.instance().getUuid() != null){

				ArrayList<HashMap<String, String>> messageMsgIdRows = dbManager.querySQLite("select max(msg_id) as max_id from message1 where uuid = ?", uuidArgs(YoFiSdkImp.instance().getUuid()));
				if(messageMsgIdRows.size() > 0){
					String message_id = messageMsgIdRows.get(0).get("max_id");

					if(!"".equals(message_id)){
						MAX_MSG_ID = Long.parseLong(message_id);
					}
				}
			}

			//初始化MAX MSG ID 2
			if(YoFiSdkImp.instance().getUuid() != null){

				// As with MESSAGE_ID, chat1's value replaces the message1 value read just before
				// it.
				ArrayList<HashMap<String, String>> chatMsgIdRows = dbManager.querySQLite("select max(msg_id) as max_id from chat1 where uuid = ?", uuidArgs(YoFiSdkImp.instance().getUuid()));
				if(chatMsgIdRows.size() > 0){
					String message_id = chatMsgIdRows.get(0).get("max_id");

					if(!"".equals(message_id)){
						MAX_MSG_ID = Long.parseLong(message_id);
					}
				}
			}

			//初始化订单
			ArrayList<HashMap<String, String>> orderRows = dbManager.querySQLite("select * from order_info2", null);

			if(orderRows.size() > 0){

				for (HashMap<String, String> mapOrder : orderRows ){
					String order_id = mapOrder.get("order_id");
					String sku = mapOrder.get("sku");
					String pay_type = mapOrder.get("pay_type");
					String cp_order_id = mapOrder.get("cp_order_id");
					String signature = mapOrder.get("signature");
					String original_json = mapOrder.get("original_json");

					Order order = new Order(order_id,sku,pay_type,cp_order_id,signature,original_json);

					YoFiSdkImp.instance().addOrder(order);
				}
			}


		}catch(Exception e){

		}

		dbManager.close();
		helper.close();
	}

	//---------------------------------------------------message-----------------------------------------------------
	
	//插入数据
	public static void insert(Context context, Object[] obj)
	{
		// Concatenating the array logs its type and identity hash, not its values.
		Log.i("TAG:", "插入数据到数据库表：message:" + obj.toString());
		DBManager dbManager = new DBManager(context);

		helper = new DBHelper(context);

		helper.getWritableDatabase();

		// obj must hold 14 values in the column order listed, from id to uploaded.
		dbManager.updateSQLite("insert into message1 (id, uuid, content_id, content,  data, path, type, msg_type, sender_id, receiver_id, create_time, flag, msg_id, uploaded) values (?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", obj);
		dbManager.close();
		helper.close();
	}


	//冗余数据
	public static void insertChat(Context context, Object[] obj){

		Log.i("TAG:", "插入数据到数据库表：chat1:" + obj.toString());
		DBManager dbManager = new DBManager(context);

		helper = new DBHelper(context);

		helper.getWritableDatabase();

		// chat1 takes 15 values: the 14 message columns followed by imgUrl.
		dbManager.updateSQLite("insert into chat1 (id, uuid, content_id, content,  data, path, type, msg_type, sender_id, receiver_id, create_time, flag, msg_id, uploaded,imgUrl) values (?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)", obj);
		dbManager.close();
		helper.close();

	}

	
	//查询数据
	public static  ArrayList<Message> query(Context context, String uuid)
	{
		//创建DBManager对象
		DBManager dbManager = new DBManager(context);

		// Returns every message1 row for the uuid, with no ordering.
		String strSql = "select * from message1 where uuid = ?";
		
		//执行查询操作
		ArrayList<Message> list = dbManager.queryAll(strSql, uuidArgs(uuid));

		//关闭数据库
		dbManager.close();
		
		return list;
	}


	//查询数据 2
	public static  ArrayList<Message> queryChat(Context context, String uuid)
	{
		//创建DBManager对象
		DBManager dbManager = new DBManager(context);

		String strSql = "select * from chat1 where uuid = ?";

		//执行查询操作
		ArrayList<Message> list = dbManager.queryAllChat(strSql, uuidArgs(uuid));

		//关闭数据库
		dbManager.close();

		return list;
	}

	public static  ArrayList<Message> queryChatPage(Context context, String uuid, int offset, int limit)
	{
		//创建DBManager对象
		DBManager dbManager = new DBManager(context);

		// offset and limit are joined into the SQL as "limit offset,count", newest first, and rows
		// with msg_type 99 are skipped. For example, offset 20 and limit 10 return the 21st to
		// 30th newest rows.
		String strSql = "select * from chat1 where uuid = ? and msg_type <> 99 order by id desc limit " + offset + "," + limit;

		//执行查询操作
		ArrayList<Message> list = dbManager.queryAllChat(strSql, uuidArgs(uuid));

		//关闭数据库
		dbManager.close();

		return list;
	}

	//获取客服ID
	public static  long getReceiveId(Context context, String uuid)
	{
		//创建DBManager对象
		DBManager dbManager = new DBManager(context);

		// Takes the newest type 1 row for the uuid. The method returns 0 when there is no such row
		// or when that row's msg type is END (99).
		String strSql = "select * from chat1 where uuid = ? and type = 1 order by id desc limit 1";

		//执行查询操作
		ArrayList<Message> list = dbManager.queryAllChat(strSql, uuidArgs(uuid));
		dbManager.close();

		if(list.size() == 0){

			return 0;
		}

		Message msg = list.get(0);

		if(msg.getMsgType() == Constants.MESSAGE_CONTENT_TYPE.END.getValue()){

			return 0;
		}

		return msg.getReceiverId();
	}

	
	//更新数据
	public static void update(Context context, Object[] obj)
	{
		helper = new DBHelper(context);

		helper.getReadableDatabase();

		DBManager dbManager = new DBManager(context);

		// obj order is content_id, flag, uploaded, then the row id.
		dbManager.updateSQLite("update message1 set content_id=?, flag=?, uploaded=? where id=?", obj);
		dbManager.close();
		helper.close();
	}
	

	
	//更新消息时间
	public static void updateCreateTime(Context context, Object[] obj)
	{
		helper = new DBHelper(context);

		helper.getReadableDatabase();

		DBManager dbManager = new DBManager(context);

		// obj order is the new create_time, then the row id.
		dbManager.updateSQLite("update message1 set create_time=? where id=?", obj);
		dbManager.close();
		helper.close();

	}


	//获取最新的msg Id
	public static void getMaxMsgId(Context context){

		// The reset means a run that finds no number leaves 0 behind, not the value from an
		// earlier user.
		MAX_MSG_ID = 0;
		DBManager dbManager = new DBManager(context);
		ArrayList<HashMap<String, String>> list = dbManager.querySQLite("select max(msg_id) as max_id from message1 where uuid = ?", uuidArgs(YoFiSdkImp.instance().getUuid()));
		dbManager.close();

		if(list.size() > 0){

			String message_id = list.get(0).get("max_id");

			if(!"".equals(message_id)){
				MAX_MSG_ID = Long.parseLong(message_id);
			}
		}
	}
	
	//---------------------------------------------------message-----------------------------------------------------

	
	
	
	//---------------------------------------------------content-----------------------------------------------------
	
	//插入数据
	public static void insertContent(Context context, Object[] obj)
	{
		Log.i("TAG:", "插入数据到数据库表：content:" + obj.toString());
		DBManager dbManager = new DBManager(context);

		helper = new DBHelper(context);
		
		helper.getWritableDatabase();

		// obj order is id, flag, uuid, which is not the table's column order.
		dbManager.updateSQLite("insert into content1 (id, flag, uuid) values (?, ?, ?)", obj);
		dbManager.close();
		helper.close();
	}

	//更新数据
	public static void updateContent(Context context, Object[] obj)
	{
		helper = new DBHelper(context);

		helper.getReadableDatabase();

		DBManager dbManager = new DBManager(context);

		// obj order is the new flag, then the content id.
		dbManager.updateSQLite("update content1 set flag=? where id=?", obj);
		dbManager.close();
		helper.close();
	}

	//获取最新的contentId
	public static long getContentId(Context context){

		//创建DBManager对象
		DBManager dbManager = new DBManager(context);

		// Returns 0 when there is no content row for the uuid or when the query or parse throws.
		long content_id = 0;
		try{

			ArrayList<HashMap<String, String>> contentIdRows = dbManager.querySQLite("select max(id) as max_id from content1 where uuid = ?", uuidArgs(YoFiSdkImp.instance().getUuid()));

			if(contentIdRows.size() > 0){

				String max_id = contentIdRows.get(0).get("max_id");

				if(!"".equals(max_id)){

					content_id = Long.parseLong(max_id);
				}
			}
		}catch(Exception e){

		}
		dbManager.close();

		return content_id;
	}




	//---------------------------------------------------content-----------------------------------------------------
	
	
	
	
	
	//---------------------------------------------------order_info-----------------------------------------------------
	//插入订单
	public static Boolean insertOrder(Context context, Object[] obj)
	{
		Log.i("TAG:", "插入数据到数据库表：order_info:" + obj.toString());
		DBManager dbManager = new DBManager(context);

		helper = new DBHelper(context);

		helper.getWritableDatabase();

		// The result comes from DBManager.updateSQLite. An obj whose order_id is already stored
		// violates order_info2's primary key.
		Boolean inserted = dbManager.updateSQLite("insert into order_info2 (order_id, sku, pay_type, cp_order_id, signature, original_json) values (?, ?, ?, ?, ?, ?)", obj);
		dbManager.close();
		helper.close();
		return inserted;

	}

	//删除订单
	public static boolean deleteOrder(Context context, Object[] obj)
	{
		helper = new DBHelper(context);

		helper.getReadableDatabase();

		DBManager dbManager = new DBManager(context);

		// obj holds one element, the order_id to remove.
		boolean deleted = dbManager.updateSQLite("delete from order_info2 where order_id=?", obj);
		dbManager.close();
		helper.close();
		return deleted;
	}
	//---------------------------------------------------order_info-----------------------------------------------------

	
	
	
	//ID++ message
	public static long getMessageId(){
		// Pre-increment returns the new value, so MESSAGE_ID 41 gives 42. The static field is
		// updated without a lock.
		return ++MESSAGE_ID;
	}

	/**
	 * String.valueOf turns a null uuid into the text "null", which matches only rows that store
	 * that exact text.
	 */
	private static String[] uuidArgs(Object uuid){
		return new String[]{ String.valueOf(uuid) };
	}
}
